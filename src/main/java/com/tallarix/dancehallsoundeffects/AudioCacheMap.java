/*
 * Keeps the entries in an access-ordered LinkedHashMap, so the first key is always the least
 * recently used. Every writer goes through entry, which creates a missing key and evicts beyond
 * the capacity. Status changes go through changeStatus, which notifies the listener only on a real
 * change. The public methods lock the map, and write and read share one record layout, so a saved
 * map loads back.
 */
package com.tallarix.dancehallsoundeffects;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheApi;

/**
 * The audio cache: per source uri, the cached file's path, status, resume position and pinned flag.
 * Least recently used entries beyond the capacity are dropped and their files deleted.
 */
class AudioCacheMap {
    /**
     * With capacity 0, entry adds a new item and evicts it at once, so writes to EMPTY get a
     * detached item and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.CacheStatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * The true flag selects access order: get and put count as use, including get inside getItem,
     * isCached and getPath. containsKey and iteration do not count.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    // Entries of other replace those of this map under the same key.
    synchronized void merge(AudioCacheMap other) {
        // The other map's entries are copied while its lock is held, then applied after that lock
        // is released.
        ArrayList<Map.Entry<String, CacheItem>> absorbed;
        synchronized (other) {
            absorbed = new ArrayList<>(other.entries.entrySet());
        }
        for (Map.Entry<String, CacheItem> e : absorbed) {
            CacheItem item = entry(e.getKey());
            item.path = e.getValue().path;
            item.pinned = e.getValue().pinned;
            item.progress = e.getValue().progress;
            // Goes through changeStatus, so only entries whose status actually differs are
            // reported; new keys may evict older ones here.
            changeStatus(e.getKey(), item, e.getValue().status);
        }
    }

    synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // A missing key gives CacheItem.empty() and adds nothing, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.pinned;
    }

    synchronized String getPath(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    // A new file name in the cache directory for each download: time stamp and the uri's file name.
    String createPath(String key) {
        return new File(getDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tallarix.dancehallsoundeffects/cache/audio").getAbsolutePath();
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, entry(key), status);
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = entry(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            if (e.getValue().path != null && e.getValue().path.equals(path)) {
                return e.getKey();
            }
        }
        // A linear scan; an unknown path gives "" rather than null.
        return "";
    }

    // Per entry: key, path, status name, progress, pinned; least recently used first.
    synchronized void write(DataOutputStream out) throws IOException {
        // Iteration runs from least to most recently used, and read applies the records in the
        // same order, so a reloaded map keeps the order of use.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // writeUTF cannot take null, so a missing path is stored as "" and read back as "".
            out.writeUTF(item.path != null ? item.path : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Each record goes through entry, so the capacity applies. With capacity 2 and saved keys
        // a, b, c, key a is evicted once c is read. Statuses are set directly, so the status
        // listener is not called.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = entry(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.pinned = in.readBoolean();
        }
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    // The entry for key, created if missing. A new entry beyond the capacity evicts the least
    // recently used one together with its file.
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            // The new key is already in the map, so the eldest is a different key unless the
            // capacity is 0.
            if (entries.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = entries.entrySet().iterator().next();
                entries.remove(eldest.getKey());
                String path = eldest.getValue().path;
                // A file is deleted only when its path is nonempty and exists; the listener
                // receives delete's outcome.
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
            }
        }
        return item;
    }
}
