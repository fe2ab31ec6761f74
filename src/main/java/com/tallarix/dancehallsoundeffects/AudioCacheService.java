package com.tallarix.dancehallsoundeffects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheApi;
import unnamed.FileDeleteTask;
import unnamed.NetworkUtils;
import unnamed.ServiceBinder;

/**
 * The class implements AudioCacheApi, so a client bound through the ServiceBinder from onBind gets
 * these public methods directly, without sending intents.
 */
@SuppressWarnings({"unused"})
public class AudioCacheService extends Service implements AudioCacheApi {
    // Every action string below is built on this prefix, so BROADCAST_DOWNLOADED is BASE_NAME
    // followed by ".broadcast.DOWNLOADED".
    private static final String BASE_NAME = "com.tallarix.dancehallsoundeffects.AudioCache";
    // Each BROADCAST_* action is sent through LocalBroadcastManager with CATEGORY_DEFAULT. Only
    // receivers in this process see it, and an IntentFilter must list that category to match.
    public static final String BROADCAST_DOWNLOADED = BASE_NAME + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BASE_NAME + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = BASE_NAME + ".broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = BASE_NAME + ".broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = BASE_NAME + ".broadcast.DELETED";
    public static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
    public static final String BROADCAST_LOADED = BASE_NAME + ".broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = BASE_NAME + ".broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = BASE_NAME + ".broadcast.SAVED";
    // The ACTION_* strings are read in onStartCommand. ACTION_START and ACTION_SET_ITEM start the
    // service but trigger no work there.
    public static final String ACTION_START = BASE_NAME + ".action.START";
    public static final String ACTION_SAVE_CACHE = BASE_NAME + ".action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = BASE_NAME + ".action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = BASE_NAME + ".action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = BASE_NAME + ".action.DOWNLOAD";
    public static final String ACTION_DELETE = BASE_NAME + ".action.DELETE";
    // The same id goes to startForeground and to notificationManager.notify, so each progress
    // update replaces the foreground notification instead of adding a second one.
    private static final int SERVICE_ID = R.id.audio_download_notification;
    // Every new AudioCacheMap made in this class gets this size, and getDefaultCacheSize exposes
    // it to the package.
    private static final int DEFAULT_CACHE_SIZE = 1024;
    // Forms the SharedPreferences key of the not-found flag: for a file named a.dat the key is
    // notfound_a.dat.
    private static final String NOT_FOUND_FMT = "notfound_%s";
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Name of the map file that currentCache belongs to. It stays empty until selectCacheFile sets
    // it, and it is put on every download and cancel intent so results can be matched to a map.
    private String currentFileName = "";
    // A map file to load once the running save ends. The saver receiver loads it after SAVED,
    // CANCELLED or ERROR, and loadFile clears it when it starts that name.
    private String queuedFileName = "";
    // The map that every item accessor works on. The constructor creates it, selectCacheFile and a
    // merge-and-delete load replace it, and onDestroy sets it to null.
    private AudioCacheMap currentCache = null;
    // Static, so it outlives a single service instance and getCache works without a service
    // reference. Created lazily as a ConcurrentHashMap keyed by map file name.
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    // Name of the save in flight. saveCacheFile refuses the same name until the saver receiver
    // resets this to "".
    private String savingFileName;
    // Name of the load in flight. loadFile refuses the same name until a loader result or
    // onDestroy resets this to "".
    private String loadingFileName;
    // Stamped by the status listener and by completed loads; compared with lastSaveTime in
    // hasUnsavedChanges.
    private long lastChangeTime;
    private long lastSaveTime;
    // Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // URIs enqueued here or reported DOWNLOADING. Set back to null when the last one is removed,
    // which is why isPendingDownload checks for null.
    private Set<String> pendingDownloads;
    // Incremented once per enqueued download in showForegroundNotification, decremented when a
    // download ends, and clamped at zero. Zero means nothing is running, so the service leaves the
    // foreground.
    private int activeDownloads;
    // Assigned in onCreate. Every broadcast method uses it, so none of them may run before
    // onCreate.
    LocalBroadcastManager localBroadcaster;

    // A receiver field is non-null only while registered. onCreate registers each one only if it
    // is null, and onDestroy unregisters it and sets it to null.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Given to each AudioCacheMap so that deletions made by the map itself report DELETED on
    // success, or ERROR with the unable_to_delete_file text naming the path on failure.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Attached as the status listener of the current map. Every status change stamps
    // lastChangeTime, which marks the map unsaved, before the change is broadcast.
    private AudioCacheApi.CacheStatusListener cacheStatusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
        }
    };

    // When set, broadcastStatusChange calls it after the local broadcast.
    private AudioCacheApi.CacheStatusListener externalListener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // The map made here has no status listener; onCreate attaches cacheStatusListener before any
    // status change can be broadcast.
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    // One builder is created lazily and reused, so each setContentText or setProgress call changes
    // the same builder, and a later build keeps values set earlier unless they are overwritten.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Each enqueued download calls this once. Calling startForeground again with the same id only
    // updates the existing notification, while the counter records how many downloads must end
    // before stopForeground.
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(SERVICE_ID, notification);
    }

    // ArraySet ignores duplicates, so a URI added at enqueue time and again on DOWNLOADING is held
    // once and removed once.
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    // A null set, meaning none pending, or a null name both give false.
    final boolean isPendingDownload(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    // A null or empty name is ignored. A null cache removes the entry for that name, so
    // registerCache(name, null) unregisters it.
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                }
                else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    // Gives null for a null or empty name, before anything is registered, or when the name has no
    // entry.
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap retval = null;
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            retval = cacheRegistry.get(fileName);
        }
        return retval;
    }

    // Persists a flag in private SharedPreferences so mergeAndDeleteCache skips this file from
    // then on, also after a restart. apply() writes in the background.
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(String.format(NOT_FOUND_FMT, fileName), true);
                    edit.apply();
                }
            }
        }
    }

    // Gives false when the flag was never set or the name is empty, so unknown files are treated
    // as present.
    private static boolean isNotFound(Context context, String fileName) {
        boolean retval = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                retval = prefs.getBoolean(String.format(NOT_FOUND_FMT, fileName), false);
            }
        }
        return retval;
    }

    // There are two cases. If no map is registered under the name, a fresh empty map becomes
    // current, is registered, and a load starts whose content arrives later through LOADED. If a
    // map is registered, it gets this service's listeners and becomes current; with saveLastFile
    // it first receives the previous current map through merge. Either way currentFileName
    // follows.
    private void selectCacheFile(String fileName, boolean saveLastFile) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = cacheStatusListener;
            // Registering before the load means a later selectCacheFile for the same name, such as
            // the one in the LOADED handler, finds this map instead of making another empty one.
            registerCache(fileName, currentCache);
            // Load new map if the file doesn't already exist
            loadFile(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Skips the merge when the registered map already is the current one, so a map is
            // never merged with itself.
            if (saveLastFile && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    // Does nothing for an empty name, a null map, or a name whose save is still running. The map
    // is registered under the name first, because the saver intent carries only the file name.
    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
            savingFileName = fileName;
            // lastSaveTime later takes this start time rather than the finish time. A change made
            // while the save runs, such as start at 100 and change at 105, still leaves
            // lastChangeTime greater than lastSaveTime after SAVED, so it is saved again later.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Starts AudioCacheLoader for the name unless that name is already loading. If the name was
    // queued, the queue is cleared, because this call handles it.
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    // Saves the current map under the given name, which onStartCommand can make different from
    // currentFileName.
    private void saveCurrentFile(String fileName) {
        saveCacheFile(fileName, currentCache);
    }

    // Both stamps come from System.currentTimeMillis(). Equal values count as saved.
    // lastChangeTime moves on status changes and loads, and lastSaveTime moves only on a confirmed
    // SAVED, to the time that save started.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Runs when the last active download ends and in onDestroy, so the map is written once after a
    // batch of downloads rather than after each one.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFileName, currentCache);
        }
    }

    // Asks AudioCacheLoader to read another map file with MERGE_AND_DELETE set; the loader
    // receiver then merges it into the current map and deletes the file. The current file is never
    // merged into itself, and names flagged by markNotFound are skipped.
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Example: with currentFileName "a" and a call for "b", map "a" is registered and saved, then
    // "b" is selected without merging. With currentFileName empty, "b" is selected with merging,
    // so items collected before any file was chosen are carried into "b". The same name or an
    // empty name does nothing.
    public final void switchToFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache == null) {
                selectCacheFile(fileName, false);
            }
            else if (!fileName.equals(currentFileName)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    flushCurrentCache();
                    selectCacheFile(fileName, false);
                }
                else {
                    selectCacheFile(fileName, true);
                }
            }
        }
    }

    // Registering first keeps the outgoing map reachable through getCache under its name after
    // currentCache moves to another map.
    private void flushCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCurrentFile(currentFileName);
    }

    // A plain download: no overwrite and no autoplay.
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    // Returns true when the URI is already pending, already cached with its file on disk, or newly
    // queued. Returns false with no map, with an empty URI, or when the network is down and a
    // download is needed.
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        String toPath;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cache entry alone is not enough: the file must still exist. If it was removed from
            // disk, the code falls through and downloads it again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                toPath = currentCache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Setting READY goes through the status listener, so a cache hit also stamps
                    // lastChangeTime and broadcasts the status.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so a failed autoplay never
                            // stops the cache-hit result.
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // The network is checked only after the cache lookup, so cached items still succeed
            // offline.
            if (!NetworkUtils.isAvailable()) {
                return false;
            }
            // QUEUED is set before the downloader starts, which lets cancelDownload act on the
            // item at once.
            currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            File cacheDir = new File(currentCache.getDirectory());
            // The mkdirs result is not checked; an existing directory is fine.
            cacheDir.mkdirs();
            // A new path is created and stored on every download, so the TO_PATH extra read back
            // on the next lines is the one the map now holds.
            toPath = currentCache.createPath(fromUri);
            currentCache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", currentCache.getPath(fromUri));
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", autoplay);
            // The downloader returns this name on its broadcasts; FileDownloaderReceiver compares
            // it with currentFileName to decide which map the result belongs to.
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.tallarix.dancehallsoundeffects.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            // The notification goes up and the counter is incremented before the downloader
            // starts, so the counter cannot reach zero before its result comes back.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    // With no current map (after onDestroy) this accessor and the ones below return "", false, or
    // CacheItem.empty() instead of throwing, and the setters do nothing.
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final boolean hasCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(fromUri, pinned);
        }
    }

    public final boolean isItemCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getItemKey(String fromPath) {
        if (currentCache != null) {
            return currentCache.getKey(fromPath);
        }
        return "";
    }

    // Every broadcast helper below sends with CATEGORY_DEFAULT through localBroadcaster, so all of
    // them need onCreate to have run.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    // The status travels as its enum name string, READY for example, under the STATUS extra, and
    // the URI under FILE.
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.STATUS", status.name());
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
        if (externalListener != null) {
            externalListener.onStatusChanged(fromUri, status);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    // The general error puts an empty FILE and no message on the intent; loader and saver failures
    // use it because no item is involved.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    // Only a QUEUED or DOWNLOADING item is cancelled. The status is not changed here; the
    // downloader's CANCELLED broadcast sets CANCELLED in FileDownloaderReceiver.
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.tallarix.dancehallsoundeffects.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    // Returns true for any cached key, even when its path is empty and nothing is done. Returns
    // false with no map, an empty key, no network, or an uncached key. Removing the file and
    // updating the map happen asynchronously when the file exists.
    public final boolean deleteCacheItem(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is kept, so a delete that ends after onDestroy still records it.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    // After a successful delete the item is unpinned and set
                                    // READY, the same state the branch below sets at once when the
                                    // file is already gone.
                                    cache.setPinned(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // The file is already missing, so the map is updated immediately and no
                        // DELETED broadcast is sent.
                        currentCache.setPinned(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Handles AudioCacheLoader results. A normal load of the current file is adopted, a
    // merge-and-delete load is folded into the current map, and any result clears the load guard
    // when its name matches.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only this branch sets the flag, so a merge-and-delete whose map was not
                        // registered, or that targets the current file, ends with no broadcast.
                        boolean deleteAndSave = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up by name in the registry.
                            AudioCacheMap sourceMap = getCache(fileName);
                            if (sourceMap != null) {
                                sourceMap.deleteListener = deleteListener;
                                sourceMap.statusListener = cacheStatusListener;
                                if (sourceMap != currentCache) {
                                    if (currentCache != null) {
                                        sourceMap.merge(currentCache);
                                    }
                                }
                                // The loaded map, now holding the previous current map's items
                                // through merge, becomes current and is registered under the
                                // current file name, so the merged map replaces the old one there.
                                currentCache = sourceMap;
                                registerCache(currentFileName, currentCache);
                                // The source map file is removed from app storage. Its callback
                                // ignores the result, so a failed delete is not reported.
                                File sourceFile = getFileStreamPath(fileName);
                                final String filePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                // Flagging the name and dropping it from the registry keep the
                                // same file from being merged again, even if the delete failed.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                deleteAndSave = true;
                            }
                        }
                        if (deleteAndSave) {
                            // Stamping the change time marks the merged map unsaved, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Passing true merges the map that was current while loading, which may
                        // already hold new downloads, into the loaded map, so none of them are
                        // lost.
                        selectCacheFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheSaver results. Each result is used only when it matches savingFileName. It
    // then clears the guard and starts any queued load. Only SAVED moves lastSaveTime.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: a save starting at 100 sets lastSaveTime to 100. If lastChangeTime
                    // is 90, the map counts as saved; if a change landed at 105, it still counts
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // Handles FileDownloader results. An item result is used when the download was tagged with the
    // current map file or when the URI is in the current map. A finished download tagged with
    // another map file is also forwarded to AudioCacheUpdater.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (intentFilename != null && intentFilename.equals(currentFileName));
            // Whether the foreground notification count should be decremented
            boolean decrement = true;
            // DOWNLOADING adds the URI to the pending set but does not touch the counter; that is
            // done only at enqueue time.
            if ("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            // This is a separate if, not part of the else-if chain, but the actions differ, so at
            // most one of these branches runs for an intent.
            if ("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED, which stamps
                        // lastChangeTime through the status listener.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, because after removal
                        // isPendingDownload would give false.
                        decrement = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            // remove notification
                            --activeDownloads;
                            // Example: with two downloads active, the first result leaves 1 and
                            // the second leaves 0, which saves the map if it changed and removes
                            // the foreground notification. Clamping keeps extra results from
                            // driving the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update stored map
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.KEY", fromUri);
                            updateIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            // Update the download progress notification
            else if ("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // Missing extras read as 0, and setProgress(0, 0, false) hides the bar. The
                    // int casts keep the bar exact only for sizes up to Integer.MAX_VALUE bytes.
                    long progressBytes = intent.getLongExtra("com.tallarix.dancehallsoundeffects.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.tallarix.dancehallsoundeffects.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH");
                    String filename = "";
                    // Keeps the text after the last slash, or the last backslash when there is no
                    // slash. For example, /x/cache/abc.mp3 shows as abc.mp3, and a path with
                    // neither separator is shown whole.
                    if (toPath != null) {
                        String path = toPath;
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            ++separator;
                            path = path.substring(separator);
                        }
                        filename = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(SERVICE_ID, notification);
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles AudioCacheUpdater results. Example: URI U is enqueued under map a, so U is pending
    // and the counter is 1; the user switches to map b, which lacks U. DOWNLOADED tagged with a
    // skips the current-map block and starts the updater. Its SAVED then removes U from pending,
    // drops the counter to 0, saves if changed and leaves the foreground.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the downloader receiver already took U out of pending, this takes the
                    // else branch and only broadcasts, so the counter is not decremented twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // A fresh ServiceBinder wrapping this service is made on each bind.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Returning true makes the system call onRebind, not onBind, when clients bind again after all
    // have unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Sets up the broadcaster, the low-importance notification channel on Android O and later, the
    // status listener of the current map, and the four receivers. A bind or start call made
    // earlier would find localBroadcaster null.
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a private one, so status
        // changes are never recorded on the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // The save and load guards are reset when their receivers register, so no stale
                // name can block a request in this instance.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Sends start intents to the same methods that bound clients call. START_NOT_STICKY means the
    // system does not restart the service with a null intent after killing it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                // With no FILENAME extra, the save falls back to the current map file name; if
                // that is empty too, saveCacheFile ignores the request.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save runs only when the map has unsaved changes.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCurrentFile(filename);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                loadFile(filename);
            }
            else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT");
                    enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
                }
                else if (action.equals(ACTION_DELETE)) {
                    String fromUri = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                    deleteCacheItem(fromUri);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    // The receivers are unregistered first so no late result touches the state during teardown.
    // The final save therefore starts but its SAVED is never received here. The listeners are then
    // detached, because the map can stay in cacheRegistry after this service is gone.
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
