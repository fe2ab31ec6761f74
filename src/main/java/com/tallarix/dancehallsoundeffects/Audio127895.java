package com.tallarix.dancehallsoundeffects;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AdHelper;
import unnamed.AssetMetadataTask;
import unnamed.AudioCacheApi;
import unnamed.AudioListAdapter;
import unnamed.BlinkController;
import unnamed.NetworkUtils;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.RefreshAnimationUtils;
import unnamed.RemoteTrackInfoTask;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastInfo;
import unnamed.SourceHelper;
import unnamed.StreamInfoTask;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackDetailsListener;
import unnamed.TrackInfoFetcher;
import unnamed.TrackInfoTask;

public class Audio127895
extends     AndromoActivity
implements  AudioListAdapter.OnItemClickListener,
            AudioListAdapter.OnItemContextMenuListener,
            View.OnClickListener {

    /**
     * Context-menu group ids for the four sound and share actions. The same numbers 1 to 3 are
     * passed as permission request codes, so onRequestPermissionsResult can route a grant back to
     * the right sound type. They must not collide with the other group numbers handled in
     * onContextItemSelected (6 and 11 to 19).
     */
    private static final int
            RINGTONE_CONTEXT_MENU_TYPE          = 1,
            NOTIFICATION_CONTEXT_MENU_TYPE      = 2,
            ALARM_CONTEXT_MENU_TYPE             = 3,
            SHARE_CONTEXT_MENU_TYPE             = 4;

    /**
     * Name of the SharedPreferences file that stores the shuffle and repeat modes through
     * getPrefs. This is a different store from getPreferences(MODE_PRIVATE), which
     * saveScrollPosition and restoreScrollPosition use for the list position.
     */
    private static final String
            PREFERENCES_NAME                    = "com.tallarix.dancehallsoundeffects.AudioActivity";

    // Dialog identifiers used with showDialog
    private static final int
            TRACK_INFO_DIALOG_ID                = 2,
            GETTING_TRACK_INFO_DIALOG_ID        = 3;

    /**
     * The first three keys are written by saveScrollPosition into the activity's own preferences.
     * The playlist filename is sent to the playlist manager with every load, save and expand
     * request, and the storage key is set on each Playlist.Builder this class creates.
     */
    private static final String
    // Shared preferences keys
        PREFS_LIST_INDEX                            = "listIndex",
        PREFS_PLAYER_STATE                          = "playerState",
        PREFS_CURRENT_TRACK                         = "currentTrack",

        PLAYLIST_FILENAME = "Audio127895_playlist.json",
        PLAYLIST_STORAGE_KEY = "Audio127895/playlist_3";

    // Request code for the write settings screen
    private static final int
        MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Lowercasing the literal gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and then used as the
     * background of the playback control bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with R.string.no_track to decide whether the shown title is
     * only the placeholder.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState only while the dialog shows, reset to 0 for each new result, and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo, rendered by onPrepareDialog (an empty or
     * null value hides its section), and carried across recreation through onSaveInstanceState and
     * onCreate.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * -1 means not yet resolved. onCreate fills it once from SourceHelper, and the share actions
     * use it for the fallback text when no track text is available.
     */
    int sourceId = -1;

    /**
     * Registers and unregisters the three in-process receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Builds the share text for one item. For example, title "Beat", artist "DJ" and year "2001"
     * give "Beat (DJ, 2001)", and a remote item adds " " plus its uri. With no title the uri alone
     * is used, and a null item gives an empty string. In every case the text is wrapped in the
     * R.string.listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = item.title;
                // Only the parts that are present go into the brackets, in the order artist,
                // album, year, joined by ", ". For example, album "Live" with year "1999" and no
                // artist gives " (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items also carry their address, so the receiver of a share can open the
                // stream.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // An untitled item falls back to its uri, and the remote check above is not
                // applied in this branch.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Set when cacheConnection connects. It stays set after a disconnect; only cacheBound and
     * cacheApi are cleared then.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Its onReceive does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * The receiver fields double as "registered" flags: onStart creates and registers one only
     * when its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is meant to
     * be up, and it is parcelled in onSaveInstanceState so that onPrepareDialog can restart the
     * fetch after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch in flight, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it. It is cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in differsFromLastHtml: when they are equal, no stream
     * fetch is started and empty metadata is shown at once. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate from the track type and file arrays (or restored from state). It
     * controls the refresh action, loading at launch, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. It is consumed, like autoPlayTrack, by onServiceConnected and
     * refreshAdapter, which reset it after deciding whether to play track 0.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate from R.id.recycler. Many methods dereference it without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. After onServiceConnected finds an identical playlist in the
     * service it may be the very same object the service plays, so index and state changes are
     * shared.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Cached view lookups. onStop nulls seekBar (and the title view) so the next lookup finds the
     * views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carry a sound-setting request across the write-settings screen, the permission dialog and
     * the system permission callback. -1 in either means nothing is pending, and each exit path of
     * that chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Start values only. onCreate calls applyColorTheme(-1), which replaces themeColor when the
     * toolbar theme attribute resolves and always recomputes iconTintColor.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService, so onStart and playTrackAt do not bind twice while
     * a connection is still pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * True while the track info dialog should be up. Its OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Switches for the four context-menu actions, checked both when the menu is built and when an
     * item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu and shows as
     * an action.
     */
    private boolean shareActionEnabled = true;
    /**
     * True for expandable playlists, so the refresh item is kept. It is saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean titleBlinkVisible = false;
    /**
     * A Handler made with no Looper binds to the thread that creates the activity, the main
     * thread, so the Runnables posted from showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, when the service connects or when refreshAdapter runs with the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Reads the parent class names from the R.array.activity_000_classes resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private AudioService audioService;
    /**
     * When the player service connects, the activity takes the service instance from the binder,
     * refreshes the controls, and reconciles playlists. A service without a playlist receives the
     * activity's playlist; a service holding an identical one gives its own instance to the
     * activity. Any pending autoplay runs only after that reconciliation, so it plays from the
     * shared playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds the service in serviceRef, and get() returns the referenced
            // instance, which may be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so at this point
            // isPlayingPlaylist reflects whatever the service held on connection.
            refreshPlaybackUi();

            // A service that is paused on this playlist starts the blinking time display at once,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets the activity's playlist
                // without autoplay, so the service is ready but does not start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSame(servicePlaylist)) {
                    // Adopting the service's instance makes the activity and the service share one
                    // playlist object, and the adapter is switched too so the list shows the
                    // service's current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over autoPlayFirst. Both are cleared so a later reconnection,
                // for example after onStop and onStart, does not start the same playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The icons are refreshed after the playlist may have been replaced, using the stored
            // or fallback modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the active cache file is set to "audio_cache.dat", the
     * per-activity file "Audio127895_cache.dat" is merged in, and a CacheSyncTask starts
     * reconciling the playlist's cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio127895_cache.dat");

            // The task reads the activity through its activity field, so the field is assigned
            // before execute. onStop cancels this task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio127895.this;
            cacheSyncTask.execute();
        }
        // Only cacheBound and cacheApi are cleared; audioCacheService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /* Toggles the visibility of the current time display, so that it blinks while paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each run flips the flag, so successive runs alternate the current time label
                // between visible and invisible. resetStatusBlink ends the blink and leaves the
                // label visible.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and time label and reschedules itself only while isPlaying() is true, so the chain ends by
     * itself after a pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 is shown as "0:00" instead of going through TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");

                }
                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar runs the next update on the UI thread after 1000
                    // ms.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Remembers the request in pendingRequestCode and pendingTrackIndex because the grant
     * arrives later in onRequestPermissionsResult. trackIndex is the playlist position taken from
     * the menu item id, and it is passed on as setAsSound's index.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read these fields instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started. Without it the
        // request is either explained first or sent straight to the system.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog routes OK to the real permission request, and Cancel, other
                // buttons and back-out all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is the context-menu type (1 to 3), so
                                        // the system answer reaches onRequestPermissionsResult
                                        // with that type as its request code.
                                        ActivityCompat.requestPermissions(Audio127895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // With the permission already held the sound is set at once.
                // SHARE_CONTEXT_MENU_TYPE and any other code reach the default branch and do
                // nothing.
                case RINGTONE_CONTEXT_MENU_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_CONTEXT_MENU_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_CONTEXT_MENU_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because this path never reaches onRequestPermissionsResult, which
            // otherwise does the reset.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio127895_PlaylistManager to load the saved playlist file, passing the largest
     * acceptable age in milliseconds (onCreate passes 0 while track info is showing). The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the
     * second leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.action.LOAD", null, this, Audio127895_PlaylistManager.class);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track-info fetch. The task fields are cleared where this is called, and all dialog
     * work is posted to the handler, so it runs on the UI thread whichever thread delivered the
     * result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // With trackInfoTask already null, a late cancel of the progress dialog finds no task to
        // cancel.
        trackInfoTask = null; // completed
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // recreates it through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Comparison by reference: only the exact object from ShoutcastInfo.empty()
                    // or null counts as no metadata.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        // Null or the empty marker gives just the item title and no stream
                        // section, so onPrepareDialog hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // The song title is appended after a blank line. For example, item "Club
                        // FM" playing "Hit Song" gives "Club FM", an empty line, then "Hit Song";
                        // an empty song title leaves the item title alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title);
                        // Five lines: online or offline (any non-zero streamStatus counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each a formatted string resource.
                        trackInfoShoutcast =
                            getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // These fields are always blanked on this path, so the artist, album and year
                    // sections are hidden in the dialog it opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog creates the dialog once through onCreateDialog and calls
                    // onPrepareDialog every time, and onPrepareDialog copies the fields set above
                    // into the views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the fetch in progress without showing anything or touching the progress dialog.
     */
    void resetTrackState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Only the scroll offset is reset, so the next display of the dialog starts at the top.
     */
    void refreshTrackLabels() {
        trackInfoScrollY = 0;
    }

    void prepareTrackDialog() {
    }

    /**
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the indicator icon and the stored preference, and then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the playlist at once; switching back to SEQUENTIAL does
            // not reorder anything here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply to the service playlist too
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when hasSameTracks does not match
            // it to the activity's playlist. When the two match, for example after
            // onServiceConnected made them one object, the single shuffle above is not repeated.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored under "PLAYLIST_MODE" and loadShuffleMode turns it back
                // with valueOf. commit writes synchronously, so the value is on disk before the
                // toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode silently, while the indicator
        // button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the theme color. SEQUENTIAL also resets the
     * drawable to the plain shuffle icon and uses the muted icon tint. A layout without the
     * indicator is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ibShuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibShuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    ibShuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    ibShuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The icon and tint follow the mode: repeat-all and repeat-one use the theme color with their
     * own drawables, and OFF uses the plain repeat drawable with the muted icon tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ivRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivRepeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeatIndicator.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    ivRepeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for the repeat mode: service, activity playlist, icon, "REPEAT_MODE"
     * preference, then the optional toast. Here the service gets the mode through setRepeatMode
     * instead of a playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     * Leaving the dialog any other way goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /* Shows either the play button or the pause button, depending on whether this playlist is playing.
     *
     *  @param playing True if the player is playing
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // The buttons show playing only when the service holds this activity's playlist, so music
        // from another playlist still shows the play button here.
        boolean playingThisPlaylist = (playing && isPlayingPlaylist());

        // Show the button to start playback if not playing
        if (playButton == null) {
            // Looked up lazily and cached, so calls made before the controls are inflated simply
            // do nothing.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Hide the pause button if not playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. For example, with lastBadHtml
     * null any non-null url gives true, and a null url always gives false.
     */
    private boolean differsFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Shared by every instance, and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Second step of the sound-setting chain on devices where canWriteSettings is false. OK opens
     * the system write-settings page for this package with MANAGE_WRITE_SETTINGS_REQUEST_CODE, and
     * onActivityResult continues with the storage permission. Declining clears the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this package, so the settings page opens
                                // directly on its own entry.
                                manageIntent.setData(Uri.parse("package:com.tallarix.dancehallsoundeffects"));
                                startActivityForResult(manageIntent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /* Takes over the service playlist's current track and player state into the new playlist
     * and hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a bound service or with a null new playlist; the service keeps
        // what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still plays the activity's old playlist, the index mapping is
                // skipped. Otherwise the service plays something else, and the new playlist takes
                // its place only if isSame matches it with that playlist.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // The service is left on its unrelated playlist, and the new one is not handed
                    // over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only when it still points at the service's
                    // current item. Otherwise the item is looked up in newPlaylist by identity,
                    // then by its url through indexOfUri. -1 leaves newPlaylist's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a failed lookup keeps
                    // the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // record the actual state
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, when it held the activity's old one, or
            // when it matched the new one. playerType 0 is the value used with every hand-over in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and only its
     * text is replaced after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out themeColor and iconTintColor and applies them to the control views. -1 means no
     * swatch color, so the toolbar theme's primary text color is used; if the toolbar theme
     * attribute does not resolve, themeColor keeps its previous value. onCreate calls this with
     * -1, and onToolbarSwatchReady calls it with the swatch's text color.
     */
    private void applyColorTheme(int swatchColor) {
        /* -1 means there is no swatch color, so use the accent color of the toolbar theme */
        if (swatchColor == -1) {
            int resource = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                Context themedContext = ThemeHelper.createThemedContext(this, resource);
                swatchColor = ThemeHelper.getPrimaryTextColor(themedContext); //app accent color
                themeColor = swatchColor;
            }
        }
        else {
            themeColor = swatchColor;
        }

        // Color for the shuffle and repeat indicators
        iconTintColor = themeColor;
        // The shuffle and repeat indicators get the toolbar theme's secondary text color, derived
        // with themeColor as input. Without that theme they use themeColor itself.
        int resource = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            Context themedContext = ThemeHelper.createThemedContext(this, resource);
            iconTintColor = ThemeHelper.getSecondaryTextColor(themedContext, themeColor);
        }

        // Each lookup is null-checked, so layouts without some of these controls are tolerated.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(themeColor);
        }
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(themeColor);
        }

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvLength = (TextView) findViewById(R.id.time_total);
        if (tvLength != null) {
            tvLength.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with a non-null
     * item, not a live stream, and a phone radio when the target is the ringtone. Only when all
     * pass does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; each failure shows its own long toast.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types, which are
                        // the only ones the callers pass here.
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // hasCellularRadio counts a missing TelephonyManager as having a radio, so
                        // this refusal needs a device that reports PHONE_TYPE_NONE.
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through the RINGTONE_SET and ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,  getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup like setCurrentTimeText; it does nothing when the layout has no total-time view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist to the index, hands the playlist to the service and starts the service's
     * play action for that track. The item comes from the adapter at the same index, so the
     * adapter's positions must match the playlist's. A missing item or service means nothing is
     * played, though the playlist index has already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // startService comes before any bind, so the service is started as well as bound and
            // keeps playing after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null; // so that refresh will detect when a title is set
            // When not yet bound, the connection callback refreshes the UI later; when bound, the
            // refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the seek bar (looked up if needed) to 0 and shows "0:00". Used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value, such as
     * the share group 4, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Only the write-settings screen's result is handled. resultCode is not used; permission is
     * checked again with canWriteSettings. If granted and a request is still pending, the chain
     * continues to the storage step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both fields must still be set, because the rationale dialog's cancel may
                    // already have cleared them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // Every result, handled or not, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the control bar buttons, which onCreate wires to this listener. Play, pause and stop
     * need a bound service; previous and next also work without one by moving the playlist cursor
     * only.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service and starts from its current index,
            // or from 0 without a playlist. Before the service is bound the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves, and the list is redrawn so its highlight
                // follows. isPlayingPlaylist being true guarantees audioService is non-null here.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // ChangeSource.MANUAL marks this as a user step for Playlist.next.
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and names the new state in a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Context-menu items carry the playlist position as their item id and the action as their
     * group id. Groups 1 to 4 come from onCreateItemContextMenu, 6 is track info, and 11 to 19 are
     * playback and cache actions. Every handled group returns true even if its preconditions fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // The three sound types go through the same chain: without write-settings access the
            // user is sent to that screen first, otherwise the storage permission step runs
            // directly.
            case NOTIFICATION_CONTEXT_MENU_TYPE:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_CONTEXT_MENU_TYPE, id);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_CONTEXT_MENU_TYPE, id);
                    }
                }
                break;

            case ALARM_CONTEXT_MENU_TYPE:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_CONTEXT_MENU_TYPE, id);
                    } else {
                        requestWriteSettingsAndSet(ALARM_CONTEXT_MENU_TYPE, id);
                    }
                }
                break;

            case RINGTONE_CONTEXT_MENU_TYPE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE_CONTEXT_MENU_TYPE, id);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_CONTEXT_MENU_TYPE, id);
                    }
                }
                break;

            // Shares the item's "listening to" text through ACTION_SEND as plain text. An empty
            // text falls back to the source name for sourceId.
            case SHARE_CONTEXT_MENU_TYPE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called with the position without an isValidIndex check, and
                        // the null result is handled below.
                        AudioItem playingItem = playlist.getItem(id);
                        if (playingItem != null) {
                            String nowPlaying = getNowPlayingText(playingItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 11 downloads a downloadable, non-live item and has the cache service start
            // playback when it is done. That happens through a PendingIntent for AudioService's
            // play action, which carries the track index, playlist id, manager prefix, optional
            // title and a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(). With
                        // flags 0, a PendingIntent whose code and intent equal an existing one
                        // refers to that same object, so repeated downloads must not share a code.
                        int requestCode = RequestCodes.next();
                        // The playlist and title are captured before the intent is built, so the
                        // intent describes the state at the moment of the tap.
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.tallarix.dancehallsoundeffects.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        // The manager prefix and playlist id go with the play intent, so the
                        // service can work with this activity's playlist when the download
                        // finishes.
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_MANAGER_PREFIX", Audio127895_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TITLE", itemTitle);
                        }

                        // The reload request is wrapped in a PendingIntent with a code of its own
                        // from RequestCodes.next() and placed in the play intent as an extra.
                        Intent intent = Audio127895_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        // Flags 0 create the PendingIntent or reuse a matching one. The null check
                        // routes a failure to the error toast.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is used directly. Otherwise a DOWNLOAD
                            // command with AUTOPLAY true and the pending intent is sent to
                            // AudioCacheService through the application context.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads the same kind of item without autoplay, directly or through a
            // DOWNLOAD command with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download only when the cache service is bound; there is no
            // command fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses only when the service holds this playlist and the chosen row is its
            // current track, so pausing another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Group 17 stops under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Group 18 restarts from the beginning. For the service's current track it seeks to 0
            // and resets the saved progress; for any other track only the cache's saved progress
            // is reset. The list is redrawn only if something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean saveStatus = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        saveStatus = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        saveStatus = true;
                    }
                    if (saveStatus) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the item's cached file, directly or through a DELETE command to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch that matches the item's type.
            case 6: // Get Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Unknown groups are passed to the superclass, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Sets up the screen in order: controls, list, restored state, the autoplay request, the
     * playlist (built at once, or loaded or expanded by the manager), volume stream, ad, rotation
     * and colors. The list adapter exists after this only for non-expandable playlists; expandable
     * ones get it when PlaylistManagerReceiver receives a result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio127895_activity_title);

        // The playback controls live in a ViewStub and are inflated into the layout here. If
        // inflation yields no view, the stub is hidden.
        ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own id, so findViewById(R.id.music_controls) in
            // onToolbarSwatchReady can still find the control bar.
            playbackControls.setInflatedId(View.NO_ID);
            View view = playbackControls.inflate();
            if (view == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // All control buttons share this activity as their click listener, and onClick dispatches
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            ibShuffle.setOnClickListener(this);
        }

        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            ibRepeat.setOnClickListener(this);
        }

        // The next lines dereference recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }

        // True when the track info dialog was showing or a fetch was pending before recreation. It
        // makes the playlist load accept any saved age instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch item is restored, and the Activity's managed-dialog restore shows
            // the progress dialog again, so onPrepareDialog restarts the fetch from this item.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects and refreshPlaybackUi
            // can provide a new one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Use the current playback status
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Reads the track to play automatically from the launching intent, -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playing the first track is never requested at launch, only a specific track through
        // autoPlayTrack.
        autoPlayFirst = false;
        // If the manager is busy loading or expanding, no new request is made here; its result
        // will reach PlaylistManagerReceiver once onStart registers it.
        if (!Audio127895_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not currently loading or expanding a playlist, so find the current status
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio127895_track_types,
                    R.array.Audio127895_track_files);
            // An expandable playlist is loaded from the saved file, and the refresh action is
            // offered.
            if (playlistExpandable) {
                // This is an expandable playlist
                needRefreshAction = true;

                // Load the saved playlist if it is not older than a day (any age while track info is shown)
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo
                        ? 24 * DateUtils.HOUR_IN_MILLIS
                        : 0);
                // 24 * DateUtils.HOUR_IN_MILLIS is 86,400,000 ms. While track info is shown or
                // being restored the limit is 0 instead.
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // Not expandable
                Playlist.Builder expander = new Playlist.Builder(this);
                // A non-expandable playlist is built at once from the four parallel resource
                // arrays (files, titles, descriptions, types), with the stored shuffle and repeat
                // modes.
                expander.storageKey = PLAYLIST_STORAGE_KEY;
                Playlist.Builder resourceExpander = expander.addTracks(this, R.array.Audio127895_track_files, R.array.Audio127895_track_titles, R.array.Audio127895_track_descriptions, R.array.Audio127895_track_types);
                resourceExpander.type = Playlist.PlayMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Building gives the first playlist, and refreshAdapter creates the list adapter
                // for it.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh launch the expandable flag is computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio127895_track_types,
                        R.array.Audio127895_track_files);

                // Ensure that the refresh action is available if necessary
                needRefreshAction = playlistExpandable;
            }

            // Continue with the refresh animation if it is active
            if (Audio127895_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation defers the animation until onCreateOptionsMenu if the
                // refresh item does not exist yet.
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Uses the toolbar theme colors until onToolbarSwatchReady supplies swatch colors.
        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown. The progress dialog cancels the running
     * fetch when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the info dialog, by OK or by cancel, clears
                            // showingTrackInfo, so it is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel while a fetch runs stops it with cancel(true), forgets the item
                        // and removes the dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and trims it: share shows as an always-visible action or is
     * removed, and refresh is kept only when needRefreshAction is set. A refresh animation
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // refreshMenuItem is cleared too, so startRefreshAnimation and stopRefreshAnimation do
            // not act on a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad after a delayed ad load, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad at the bottom of the activity
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions are header rows and are ignored; any other position is played.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            // Ignore headers
            return;
        }
        else {
            playTrackAt(index);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each item is added with the action type as its group and the
     * row position as its id, which is how onContextItemSelected decodes it. Only invalid
     * positions leave the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);

                if (item != null) {
                    // Allow getting information about the item, such as the metadata of an audio stream
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists, under group 6.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone radio, the same check setAsSound makes.
                if (ringtoneMenuEnabled && hasCellularRadio()) {
                    menu.add(RINGTONE_CONTEXT_MENU_TYPE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(NOTIFICATION_CONTEXT_MENU_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(ALARM_CONTEXT_MENU_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(SHARE_CONTEXT_MENU_TYPE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Handles the options menu. Cases that set retValue return true; the shuffle cases and unknown
     * ids leave it false, so those items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, because expanding replaces the list
            // contents.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // The repeat options act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                retValue = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;

            // Share prefers the service's now-playing text, but not the no-track placeholder, with
            // a remote item's uri appended. Without a service track it uses the playlist's most
            // recent item. An empty result falls back to the source name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    // The placeholder is excluded so that "listening to" is not followed by the
                    // text for no track.
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Recent playback
                    AudioItem currentItem = playlist.getCurrentItem();
                    // The current index is known not to be -1 here, so the item comes from the
                    // playlist's own cursor.
                    nowPlaying = getNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                retValue = true;
                break;
            }

            default:
                break;
        }

        if (retValue) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the list position and current track whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();


        saveScrollPosition();

        retainingInstance = false;
    }


    /**
     * Fills the dialogs just before they show. For track info each optional section (artist,
     * album, year, stream status, description) is shown with its heading and divider, or all three
     * are hidden. For the progress dialog this is where the fetch for gettingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // If showingTrackInfo is false the views keep their previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        tvTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistTitleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtistTitleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The heading, divider line and text of a section always change visibility
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleHeading != null) {
                            artistTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtistTitleText != null) {
                            tvArtistTitleText.setText(trackInfoArtist);
                            tvArtistTitleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTitleHeading != null) {
                            artistTitleHeading.setVisibility(View.GONE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if (tvArtistTitleText != null) {
                            tvArtistTitleText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitleHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbumTitleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleHeading != null) {
                            albumTitleHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbumTitleText != null) {
                            tvAlbumTitleText.setText(trackInfoAlbum);
                            tvAlbumTitleText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTitleHeading != null) {
                            albumTitleHeading.setVisibility(View.GONE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if (tvAlbumTitleText != null) {
                            tvAlbumTitleText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setText(trackInfoYear);
                            tvYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setText(trackInfoShoutcast);
                            tvShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescriptionText != null) {
                            tvDescriptionText.setText(trackInfoDescription);
                            tvDescriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // an earlier scrollTo could be ignored before the content has a size.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tvDescriptionText != null) {
                            tvDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that fits the item. A live stream whose uri equals lastBadHtml gets
            // empty metadata at once, and other streams use StreamInfoTask. An asset item is read
            // through an AssetFileDescriptor, and any other item uses RemoteTrackInfoTask. Each
            // task reports to a listener bound to this activity and item.
            case GETTING_TRACK_INFO_DIALOG_ID:
                if (gettingTrackInfoItem != null) {
                    AudioItem item = gettingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        if (!differsFromLastHtml(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            gettingTrackInfoItem = item;
                            // The stream listener gets both the activity and the item, so the
                            // result can be shown for the item that was asked about.
                            TrackInfoFetcher.Callback callback = new Audio127895_TrackInfoLoadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;

                        TrackDetailsListener callback = new Audio127895_TrackInfoResultListener(this, item);
                        // Assets are opened here on the UI thread, and only the metadata reading
                        // happens in the task.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when present. For example,
                                // folder "sounds" and uri "beat.mp3" give "sounds/beat.mp3", and a
                                // null or empty folder gives "beat.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the fallback task is posted, so the dialog still gets an answer.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio127895_TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item, for example after an unsaved restore, the error task is
                    // posted instead of fetching.
                    if (handler != null) {
                        handler.post(new Audio127895_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the current modes before
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current playlist mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks the "off" item, and any other mode checks "on".
                MenuItem shuffleOption = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat starts from "off", which also covers an unexpected mode.
                int optionId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem repeatOption = repeatSubMenu.findItem(optionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. A grant for codes 1 to 3 sets the pending track as
     * that sound type. Other codes go to the superclass. An empty result array means the request
     * was cancelled, and then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_TYPE:
            case NOTIFICATION_CONTEXT_MENU_TYPE:
            case ALARM_CONTEXT_MENU_TYPE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    switch (requestCode) {
                        case RINGTONE_CONTEXT_MENU_TYPE:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case NOTIFICATION_CONTEXT_MENU_TYPE:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case ALARM_CONTEXT_MENU_TYPE:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every outcome, including denial and codes the
        // superclass handled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity, an expandable playlist is checked again through the status
     * the manager recorded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Check whether the playlist needs to be refreshed or loaded

            AdHelper.refresh();

            // EXPANDED leads to a new expansion, and SAVED reloads the file if it is under 24
            // hours old; any other status does nothing.
            PlaylistStatus playlistStatus = Audio127895_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylistWithMaxAge(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Marks a configuration change in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog and title state that onCreate reads back. The scroll offset is saved
     * only while the info dialog shows, otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled only when a fetch is pending, so a restore without this key leaves
        // gettingTrackInfoItem null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh action is present and the refresh animation is running
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saving the status text lets onCreate show the same title before the service reconnects.
        outState.putString("StatusText", statusText);
    }


    /**
     * A swatch color of -1 leaves the control bar background as it is. The text color always goes
     * to applyColorTheme, where -1 also falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Binds the player service unless bound or binding, always binds the cache service, and
     * registers the audio, ringtone and playlist receivers if they are not registered yet. It then
     * refreshes the controls, which show the no-track state until the player connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates AudioService if it is not running. The START action and
            // player type 0 go with the binding intent.
            Intent intent = new Intent("com.tallarix.dancehallsoundeffects.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no binding-in-progress flag, so this runs on every onStart.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when their field is null, which guards against
        // registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // If the service is still connecting, this shows the no-track state, and
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it, the sync task is cancelled, both services are unbound, the receivers are
     * unregistered, cached views are forgotten and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist file unless the playlist manager is busy with it
        if (playlistExpandable && !Audio127895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only serviceBinding is set also drops a binding that has not connected
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next lookup find the views again, and refreshPlaybackUi uses the
        // null title view as a sign to reset the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio127895_activity_title);
    }

    /**
     * Passes the literal "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the list adapter on first use, or gives the existing one the new playlist, then
     * restores the saved scroll position and handles a pending autoplay if the service is present.
     * Autoplay runs only while the service is preparing, or when it is paused on a different
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its context and as its item click and context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio127895));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                // For example, a service paused on this same playlist gives doPlay false, so the
                // user's paused track is kept rather than restarted.
                boolean doPlay = false;
                if (audioService.isPreparing()) {
                    doPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    doPlay = true;
                }
                if (doPlay) {
                    playTrackAt(autoPlayTrack);
                }
                // Both autoplay requests are cleared whether or not playback started, so they are
                // never acted on twice.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                boolean doPlay = false;
                if (audioService.isPreparing()) {
                    doPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    doPlay = true;
                }
                if (doPlay) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /* Gets the SharedPreferences that hold the repeat and shuffle modes.
     * @return The preferences object
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /* Gets the playlist setting for how the repeat button acts.
     * @return OFF (don't repeat), ONE_TRACK (repeat current song) or ALL_TRACKS (repeat all songs)
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Stored preferences come first; the playlist, the service and OFF are fallbacks used only
        // when loadRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Not in the preferences, so get from the playlist or service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /* Gets the playlist setting for how playback continues on the next track.
     * @return SEQUENTIAL (play songs in order) or SHUFFLE (play songs in a shuffled order)
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // Not in the preferences, so get from the playlist or service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key reads as "OFF". The stored text must be a RepeatMode constant name, because
     * valueOf throws IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * A missing key reads as "SEQUENTIAL", parsed with valueOf like the repeat mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /* Restores the playlist position based on the shared preferences.
     */
    private void restoreScrollPosition() {
        // getPreferences opens a store private to this activity, separate from the
        // PREFERENCES_NAME store.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Without a saved index the list scrolls to position 0.
            int listIndex = pref.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /* Saves the playlist position to the shared preferences.
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row, the playlist's player state name and its current
        // index in the activity's own preferences. Nothing is written while layoutManager is null.
        int scrollPosition = 0;

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, and is stored
            // as 0.
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, scrollPosition);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /* Checks the current playlist against the one loaded in the player service.
     * @return True if the service is set and playing the playlist being viewed
     */
    private boolean isPlayingPlaylist() {
        // True whenever the service holds a playlist that isSame matches with this one, whether it
        // is playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no write-settings permission to ask for, so the
        // answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasCellularRadio() {
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted; read-only media and other states do not.
        String state = Environment.getExternalStorageState();
        boolean mStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
        return mStorageMounted;
    }

    /**
     * With no menu item yet, the start is deferred by setting startProgressWhenReady;
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.start(refreshMenuItem);

            // Animation started now
            startProgressWhenReady = false;
        }
        else {
            // Animation must be started later once the item is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred-start flag too, so a menu created later does not start an animation that
     * was already cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls up to date with the service. Unless the service holds this playlist,
     * they are reset to the disabled no-track state and the list is redrawn. Otherwise the seek
     * bar gets the duration, position and a user-seek listener, the time labels and play/pause are
     * updated, and the once-a-second progress updates start while playing.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Disable the seekbar if not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Enable the seekbar if playing
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the player UI if it has just been initialized
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as 0 and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Each call made while playing starts another progressUpdater chain on the
                    // seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // Update the progress display while playing
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. Only changes made by the user
                // count: they seek the service when it still holds this playlist, and the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. First a fresh,
     * empty playlist with the current modes is set as the manager's current playlist, then the
     * EXPAND command goes out with the resource ids and SAVE_AFTER_EXPANDING. The result comes
     * back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start the service
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio127895_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = PLAYLIST_STORAGE_KEY;
        expander.type = Playlist.PlayMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The current playlist is set before the service is started, so it is already in place
        // when the command is handled.
        Audio127895_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio127895_track_files);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio127895_track_titles);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio127895_track_descriptions);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio127895_track_types);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager saves the result itself, so the PLAYLIST_EXPANDED handler has
        // no save of its own.
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh icon animates until the expand result or an error stops it.
        startRefreshAnimation();
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and sends SAVE with the
     * playlist filename; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        // Save the current playlist
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.action.SAVE", null, this, Audio127895_PlaylistManager.class);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio127895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the paused-state blinking and makes sure the time label ends up visible, since the
     * blink may have left it hidden.
     */
    private void resetStatusBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String trackText) {
        // Stored before the view lookup, so the text survives in onSaveInstanceState even when the
        // view is missing.
        statusText = trackText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither causes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes on the current shuffle and repeat modes, inherits the service's position
     * through syncServicePlaylist and is pushed to the service if the service was on the old one.
     * A failed load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or held the old one.
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                // The modes are read before the swap, so the user's settings carry over to the
                // loaded playlist rather than whatever was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist load completed; refresh the UI if there is a result
                Playlist currentPlaylist = Audio127895_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the list opens on
                    // the service's current track and state.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and state, is written
                    // back through the manager.
                    savePlaylistFile();

                    if (playlistActive) {
                        // Apply the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // After the swap the controls and blink are refreshed as in
                    // onServiceConnected, because isPlayingPlaylist may have changed.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Didn't load, so expand it now
                expandPlaylist();
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the save, because the manager already saves
                // after expanding.
                boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist expansion completed; refresh the UI if there is a result
                Playlist expandedPlaylist = Audio127895_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Use the expanded playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistActive) {
                        // Apply the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops even when the manager had no expanded playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved; nothing to do
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127895.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING is acted on.
                String statusText = intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Playlist expansion failed, so animation should not continue
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the player service's broadcasts while it holds this playlist, and ignores them
     * otherwise, so playback of other playlists never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only follow the service while it plays this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.STATE");
                intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                // The state extra holds an AudioService.State constant name, turned back into the
                // enum with valueOf.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, stops any blink
                    // and resets the progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and buttons and blanks the title, unless it shows
                    // the no-track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetStatusBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label directly; a missing extra
                // reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track placeholder. A non-empty text that
                // arrives while stopped, with a real title already shown, is blanked instead. For
                // example, a stopped service announcing "Beat" over an existing title leaves the
                // title empty.
                String nowPlaying = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of the playlist's items on a background thread. Pinned entries
     * whose file can no longer be used are unpinned, downloaded entries are pinned or reset,
     * queued ones are downloaded, and play statuses are aligned with the service's current item.
     * It returns whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheConnection before execute; doInBackground and onPostExecute read
         * everything through it.
         */
        Audio127895 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Synchronize the cache status of the playlist items with the cached files and the service state
            boolean dataSetChanged = false;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network permissions are read once per pass, not once per item.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentIsService = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // item, so matches still has an argument for the comparison below.
                    AudioItem serviceItem = (currentIsService ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int loops = activity.playlist.size();
                    for (int index = 0; index < loops; index++) {
                        // Checked before each item, so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // Whether this row is the service's current item, computed once and
                            // used both for the stale-status check and for copying the playback
                            // status.
                            boolean isServiceItem = item.matches(serviceItem);

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A pinned entry keeps its pin only while caching is allowed and
                                // its recorded path is non-empty and the file exists on disk.
                                if (cacheItem.pinned) {
                                    // Remove the pinned flag if the cached file can no longer be used
                                    boolean pinnable = (cacheAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists()
                                    );
                                    if (!pinnable) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned when its file is
                                    // usable, and otherwise reset to NONE. Either way the list
                                    // needs redrawing.
                                    boolean pinnable = (cacheAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists()
                                        );
                                    if (pinnable) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                // The status comes from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when the network allows
                                // it, and live streams or non-downloadable items are skipped.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    // Download the item, if possible
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!currentIsService || !isServiceItem)) {
                                    // The item is no longer being played
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    // An entry marked as playing or streaming that is not the
                                    // service's current item is reset to STOPPED, so only one row
                                    // shows as active.
                                    dataSetChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves the entry as it is.
                            if (currentIsService && isServiceItem) {
                                // Take over the playback status of the service's current item
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin checks run; play statuses are not touched.
                    int loops = activity.playlist.size();
                    for (int index = 0; index < loops; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    boolean pinnable = (cacheAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists()
                                        );
                                    if (!pinnable) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean pinnable = (cacheAllowed
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists()
                                        );
                                    if (pinnable) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to a Boolean, which onPostExecute casts back.
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or an unchanged pass does not redraw the list.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
