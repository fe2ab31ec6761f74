/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * status field and in a private SharedPreferences file, so the static helpers can query progress
 * from any ContextWrapper without a service instance. A load reads a file through
 * Playlist.PlaylistLoader and stores the result in the static lastPlaylist. Expand and save both
 * start from lastPlaylist, so they only have input after a successful load or expand in this
 * process. A cancel intent is handled on the main thread in onStartCommand.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Audio127608_PlaylistManager extends IntentService {
    private static final String PREFIX =
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.";

    // Extra keys
    private static final String ACTION_PREFIX =
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.action.";
    private static final String EXTRA_PREFIX =
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.";

    // Broadcast action keys
    private static final String BROADCAST_PREFIX =
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.";

    // Actions
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Keys and defaults
    private static final String STATUS_KEY = "STATUS";
    /**
     * STATUS_KEY names the stored preference, while this key names the extra in outgoing
     * broadcasts.
     */
    private static final String STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
    private static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
    private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * This is 86,400,000 ms, which fits in an int. It applies only when a load intent has no
     * max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_KEY_DEFAULT = 24 * 60 * 60 * 1000; // 1 day
    private static final String SAVE_AFTER_EXPANDING_KEY =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Broadcast intent actions
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. loadTask holds either the reader of a load or the
     * writer of a save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the last value passed to setStatus. broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    // The playlist that was last loaded or expanded.
    private static Playlist lastPlaylist;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The preferences file name is the prefix without its trailing dot, the same name
     * persistStatus writes to. With no stored status the result is UNKNOWN. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio127608_PlaylistManager.getPrefix().substring(0,
                        Audio127608_PlaylistManager.getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes to disk synchronously before returning, so the stored status is in place
     * before the worker goes on to the next step.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Audio127608_PlaylistManager.getPrefix().substring(0,
                        Audio127608_PlaylistManager.getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal. The
     * broadcast helpers read the field, so setStatus must run before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    public Audio127608_PlaylistManager() {
        super("Audio127608_PlaylistManager");
    }

    /**
     * isSavingOrExpanding is true while expanding too.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the stored status fresh on every call, so it reflects the
     * worker's latest setStatus even when called from outside the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST, null, context,
                Audio127608_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts only reach receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only see it after
        // the queued intents ahead of it had finished. The cancel intent still goes to super and
        // is queued, but onHandleIntent has no branch for its action, so it does nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancelled is never cleared. Any load or expand handled by this instance afterwards
            // therefore reports as cancelled.
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the writer, so it is left running. The expander is
        // cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    // Loads the playlist from the given file. Sets the status to STALE if the file is
    // older than the given age, to NOT_FOUND if it is missing, to ERROR_LOADING on other
    // read errors, and to FRESH after the playlist was loaded.
    //
    // Returns the loaded playlist, or null if it wasn't loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // now is taken before open(), so the time spent opening the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                // Don't update the status if the load task was cancelled; a failed one is
                // ERROR_LOADING
                if (!loadTask.isCancelled() &&
                        !loadTask.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms ago, the
                    // age exceeds the maximum, so the status is STALE and null is returned. A
                    // timestamp ahead of now gives a negative age and is also STALE.
                    long ageMillis = now - loadTask.timestamp;
                    // Too old: report it as stale and don't use it.
                    if (maxAgeMillis > 0L &&
                        (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, and an IOException all fall through to
        // ERROR_SAVING and an error broadcast. Only success returns early, after SAVED.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // loadTask is reassigned so that onDestroy sees the writer and, with the status at
            // SAVING, leaves it alone.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra carries the current field, so the caller's earlier setStatus decides
     * whether receivers see an error or a cancellation. A null filename or id is left out of the
     * intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_KEY, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before any check, so the stored status shows it for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_KEY);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                        MAX_AGE_MILLISECS_KEY_DEFAULT);
                // If there is a problem with the filename, report an error
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check runs after loadPlaylist returns, so a cancel wins even over a
                // playlist that was fully read. That playlist is then not kept.
                if (cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    // Report that it was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only an uncancelled, successfully read playlist becomes lastPlaylist, the
                    // input for later expand and save requests.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_KEY, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Report that the playlist couldn't be loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the playlist was not loaded, with whatever
                    // state loadPlaylist set, such as STALE or NOT_FOUND.
                    broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
                    broadcastIntent.putExtra(FILENAME_KEY, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from lastPlaylist, not from the intent. Without a prior
                // load or expand it fails at once.
                Playlist source = getLastPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // All four resource ids are required. A missing extra falls back to 0, which is
                // never a valid resource id, so getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                String filename = intent.getStringExtra(FILENAME_KEY);
                // Example: a null filename passes the empty check, so save follows the boolean
                // extra, and savePlaylist then reports ERROR_SAVING. An empty filename turns
                // saving off.
                boolean save = !("".equals(filename)) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                Playlist playlist = null;
                if (cancelled) {
                    // Report that it was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(source.id,
                                source.name);
                        if (expandTask != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // The expander takes its id and name through the constructor and
                            // copies the remaining metadata from the source here.
                            expandTask.title = source.title;
                            expandTask.description = source.description;
                            expandTask.author = source.author;
                            expandTask.artworkUrl = source.artworkUrl;
                            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrived while tracks were added or the playlist was built shows up
                // here through the expander.
                if (expandTask != null && expandTask.isCancelled()) {
                    // Report that it was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, whose id the broadcast carries.
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify listeners
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces lastPlaylist, so a later expand or save works
                    // from it.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Saving runs after the EXPANDED broadcast, so the stored status moves on to
                    // SAVED or ERROR_SAVING, and receivers get a second broadcast.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The save writes whatever the
                // last load or expand produced.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * lastPlaylist is static, so it outlives each service instance and is shared with any caller
     * of setLastPlaylist.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
}
