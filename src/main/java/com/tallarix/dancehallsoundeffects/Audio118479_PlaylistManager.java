/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping each
 * step's PlaylistStatus in shared preferences and announcing results through local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through PlaylistLoader and
 * checks its age; EXPAND builds a larger playlist from the current one plus four string-array
 * resources through PlaylistExpander; SAVE writes the current playlist. Results are kept in a
 * static field that callers read through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, flagging the loader or expander the worker is using, which is
 * why those fields are volatile.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.tallarix.dancehallsoundeffects.Playlist.PlaylistExpander;
import com.tallarix.dancehallsoundeffects.Playlist.PlaylistLoader;

import unnamed.PlaylistStatus;

public class Audio118479_PlaylistManager extends IntentService {

	public Audio118479_PlaylistManager() {
		super("Audio118479_PlaylistManager");
	}

	/**
	 * Shared by all instances and callers; replaced after a successful load or expansion, and SAVE
	 * writes whatever it holds.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Mirrors the last value given to setStatus; broadcastError reports it, and onDestroy checks
	 * it so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by a CANCEL intent and read by the worker thread after loading or
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit; a LOAD intent without this
	 * extra instead defaults to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(getPrefix()
				+ "action.LOAD", null, context,
				Audio118479_PlaylistManager.class);
		intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null whenever the playlist is stale, missing, unreadable or the loader was
	 * cancelled, and sets the matching status first. If the loader is cancelled but not failed, no
	 * status is set here, so it stays LOADING until onHandleIntent records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so a playlist's age is measured from the moment loading
				// began.
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAgeMillis of 86,400,000 (one day) and a file stamped
					// 90,000,000 ms earlier, the age exceeds the limit and the result is STALE
					// with null returned; a future timestamp gives a negative age, which is also
					// stale when a limit is set.
					final long playlistAge = now - loader.timestamp;

					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Ends with a dot; the preferences file name is this prefix with that dot removed.
	 */
	public static String getPrefix() {
		return "com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.";
	}

	/**
	 * Updates the field and persists it, so the instance and the static queries see the same
	 * status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any ContextWrapper can
	 * query progress without a service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast; a failed write falls through to the same path. Only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		// Must match the name used in loadStatus, or the two would read and write different files.
		final SharedPreferences preferences = getSharedPreferences(
				getPrefix().substring(0,
						getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to loadStatus before
				// the worker continues.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet; otherwise it returns the enum name
	 * saveStatus stored.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences(getPrefix().substring(0,
						getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, which carries the status set just before
	 * the call; filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so they can only run after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a write in progress is not cut short; loading
		// and expanding work is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread even while onHandleIntent is busy with an earlier intent, so
		// cancellation takes effect at once. The CANCEL intent is still queued and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null
				&& (getPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; buildLoadIntent's 0 disables the
				// age check.
				final long maxAgeMillis = intent.getLongExtra(
						"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// Cancellation is checked first, so a playlist read just before a cancel is
					// discarded rather than published.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					} else {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(getPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field for the rest of the EXPAND branch.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist playlist = null;
					// Kept so errors are reported against the playlist being expanded, even after
					// the expander has run.
					final String sourcePlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.name);
								if (expander != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Copies the source playlist's metadata so the built playlist
									// keeps it.
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									expander.artworkUrl = currentPlaylist.artworkUrl;
									playlist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel from onStartCommand during expansion wins over a built playlist,
					// which is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(getPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, matching the LOAD path, so receivers read
						// the expanded playlist.
						Audio118479_PlaylistManager
								.setCurrentPlaylist(playlist);
						playlistExpandedIntent.putExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
						// Saving follows the expanded broadcast, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// Expansion needs a current playlist from an earlier load or expansion.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// Writes the static current playlist; savePlaylist sets SAVING again and reports
				// ERROR_SAVING if there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(
								"com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
