/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the current playlist
 * with track lists taken from string-array resources, and saving it to a file. Callers start the
 * service with one action intent at a time. IntentService queues them and handles each in
 * onHandleIntent on its worker thread, while ACTION_CANCEL is caught on the main thread in
 * onStartCommand so it can flag the running job at once. The loaded or expanded playlist is kept
 * in a static field that a later expand or save reads, and each outcome is announced through a
 * local broadcast. Every status change is also written to private shared preferences, so other
 * components can poll it through the static read helpers.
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

import unnamed.PlaylistStatus;

public class Audio127895_PlaylistManager extends IntentService {

    /**
     * Kept as a method so the static constant initializers below can share it; it prefixes the
     * action and broadcast names only.
     */
    public static String getPrefix() {
        return "com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.";
    }

    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_ID after a load succeeds and currentPlaylist has
     * been set.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent when a load ends without a playlist and without a cancel; EXTRA_STATUS carries the
     * status loading ended on, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for cancelled and failed jobs; EXTRA_STATUS tells which, and the filename and playlist
     * id extras are added only when known.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extra keys use a shorter prefix than the actions and broadcasts
    public static final String EXTRA_FILENAME = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS";

    /**
     * Read by the load action with a default of one day; zero or a negative value turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio127895_PlaylistManager() {
        super("Audio127895_PlaylistManager");
    }

    /**
     * Set in onCreate; every broadcast goes through this in-process manager, so only receivers
     * inside the app see them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * in onHandleIntent assigns and uses these fields.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status; the broadcasts read this one, while other components read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from onStartCommand by ACTION_CANCEL; the load and expand branches check it.
     */
    private volatile boolean cancelled = false;

    /**
     * Static so it outlives the service instance: a load or expand stores its result here, and a
     * later ACTION_EXPAND or ACTION_SAVE, possibly handled by a new instance, reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Updates both copies of the status; the preferences write is a synchronous commit, so a
     * readStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored yet. A stored name is turned back with
     * valueOf, which throws IllegalArgumentException for a name the enum lacks. The file name must
     * match the one writeStatus uses.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                wrapper.getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Answers from the persisted status rather than from a running instance, so any component with
     * a context can ask.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The zero max age makes loadPlaylist skip the age check, so the file is read however old it
     * is; without this extra the service would use the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD,
                        null, context,
                        Audio127895_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while a save is in progress, since savePlaylist reuses the
        // loader field for the write; a pending or running load is marked cancelled instead. The
        // expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so the cancel reaches a job
            // already running on the worker thread. The cancel intent still goes to super below,
            // is queued, and reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loadPlaylist returns and wins over a result:
                    // even a loaded playlist is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (loader != null &&
                                loader.isCancelled()) ||
                        (expander != null &&
                                expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // sees this playlist.
                        setCurrentPlaylist(playlist);
                        sendIntent.putExtra(
                                Audio127895_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        sendIntent.putExtra(
                                Audio127895_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                    else {
                        // Reached for a stale, missing or unreadable file; the status, as
                        // loadPlaylist set it, names which.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(
                                Audio127895_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        sendIntent.putExtra(
                                Audio127895_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                }
                else {
                    // A null or empty filename fails here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist != null) {
                    Playlist playlist = null;
                    // Kept so the error broadcasts below can name the playlist even after
                    // currentPlaylist is replaced.
                    String playlistID = rawPlaylist.id;
                    // Each resource id defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so callers
                    // must pass all four.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId  =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {
                                // The id and name go to the expander's constructor, while the
                                // folder, author, title and genre are copied from the loaded
                                // playlist before the tracks are added.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = rawPlaylist.folder;
                                expander.author = rawPlaylist.author;
                                expander.title = rawPlaylist.title;
                                expander.genre = rawPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first so a cancel that arrives during addTracks or build discards
                    // any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        // AudioService is told before the broadcast goes out, and currentPlaylist
                        // is replaced by the expanded playlist, so a later save writes the
                        // expanded form.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        sendIntent.putExtra(
                                Audio127895_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(sendIntent);
                        // Runs on the same worker thread after the broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // Expanding needs a playlist from an earlier load; with none, no id is known
                    // for the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so the status shows SAVING even when
                // savePlaylist rejects its input and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Uses the same preferences file name as readStatus; commit blocks the worker thread until the
     * value is stored.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path; every other outcome returns null, with the status
     * left to tell the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time open spends does not add to the data's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open leaves the status at LOADING and returns null, and the caller
                // reports CANCELLED_LOADING. An aborted one is ERROR_LOADING.
                if ( !loader.isCancelled() && !loader.isFailed()) {
                    // Example: with now at 90,000,000 and a timestamp of 10,000,000, the age is
                    // 80,000,000 ms, under the one-day default of 86,400,000, so the file is read.
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the check is off.
                    long dataAge =
                            now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                            (dataAge >= 0 &&
                                    dataAge <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        // If read throws IOException, this line is skipped and the status
                        // ends as ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before the caller stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException err) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename and a failed write all fall through to the shared
     * ERROR_SAVING report at the end; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name goes into every error broadcast so one receiver can tell cancellations from
     * failures.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(sendIntent);
    }

    private void broadcastSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sendIntent);
    }
}
