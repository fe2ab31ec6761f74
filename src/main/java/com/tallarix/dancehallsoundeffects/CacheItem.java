/*
 * Holds the audio cache's record for one uri: stored path, pinned flag, download progress and a
 * Status whose names are broadcast. empty() hands out one shared instance.
 */
package com.tallarix.dancehallsoundeffects;

/**
 * The audio cache's entry for one uri: where the cached copy is stored and what happens to it.
 */
public class CacheItem {

	/** Broadcast by name as the cache service's STATUS extra. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** Set by AudioCacheMap.setPinned (the cache service's setItemPinned). */
	public boolean pinned;
	/** Stored file path of the cached copy. */
	public String path;
	/**
	 * New entries start at NONE.
	 */
	public Status status = Status.NONE;
	/** Download progress, the resume position kept with the entry. */
	public int progress;

	/** The item handed out once the cache is gone. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
