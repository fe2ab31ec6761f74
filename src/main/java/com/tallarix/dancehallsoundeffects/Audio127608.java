/*
 * Shows a list of audio tracks built from string-array resources and plays them through a bound
 * playback service, with per-track actions for track info, setting a ringtone, notification or
 * alarm sound, sharing, and caching downloads. onStart binds the playback and cache services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so the
 * service fields are only usable between those calls. An expandable track list is loaded, expanded
 * and saved by a separate playlist manager service, and its results come back through
 * PlaylistManagerReceiver, which swaps in the new playlist and hands it to the playback service.
 * Shuffle and repeat modes are stored in shared preferences and read from there first. Track-info
 * lookups run as background tasks, and their pending task, item, text fields and scroll offset
 * survive recreation through the saved instance state.
 */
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import unnamed.RefreshAnimationUtils;
import unnamed.AdHelper;
import unnamed.SourceHelper;
import unnamed.AssetMetadataTask;
import unnamed.AudioCacheApi;
import unnamed.AudioListAdapter;
import unnamed.BlinkController;
import unnamed.NetworkUtils;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.RemoteTrackInfoTask;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastInfo;
import unnamed.StreamInfoTask;
import unnamed.ThemeHelper;
import unnamed.TimeFormatter;
import unnamed.TrackDetailsListener;
import unnamed.TrackInfoTask;

/**
 * Serves as the click listener for the transport buttons and as the list adapter's item-click and
 * item-context-menu listener, so taps and long-presses on rows arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio127608 extends AndromoActivity implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener, View.OnClickListener {
    /**
     * Gets its adapter lazily in refreshList; many handlers call notifyDataSetChanged on it so row
     * highlights follow playback and cache state.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListIndex and restoreListIndex can read and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it once from SourceHelper, and the share paths use
     * it to name the source when no track text is available.
     */
    int sourceId = -1;
    /**
     * Context-menu group of a pending sound request (1 ringtone, 2 notification, 3 alarm), or -1.
     * It must outlive the write-settings screen and the permission dialog, so it lives in a field
     * rather than a local.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position of the pending request. It is -1 when
     * none is pending and is reset together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * The list shown in the RecyclerView. It is null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, and isPlayingPlaylist compares it with the service's list through
     * isSame.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colour for the primary controls and time texts. Both colours start as white with alpha 0xDF,
     * and applyThemeColors replaces them from the toolbar theme.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Secondary colour used for the shuffle and repeat indicators in their off state;
     * applyThemeColors derives it from the default colour.
     */
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * Set only when onServiceConnected runs and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while the first connection is
     * still pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * This and the next four flags gate the matching context-menu and options-menu entries; each
     * starts true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * startProgressWhenReady is a spinner request waiting for the menu item. refreshNeeded keeps the
     * refresh item, and is true only for an expandable playlist.
     */
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog (id 2) is open. OK and cancel both clear it, and it is
     * saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; every use checks it for
     * null because the binder reference may be empty.
     */
    private AudioService audioService;
    /**
     * Bound cache service. When it is null, the download and delete menu actions fall back to
     * sending intents with startService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives rotation,
     * and it is compared with the "no track" string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private AudioCacheApi cacheApi;
    /**
     * Last URL whose stream lookup is recorded as failed; differsFromLastHtml refuses to look it
     * up again. Volatile, so a value written on one thread is seen by others.
     */
    volatile String lastBadHtml;
    /**
     * This and the next five fields hold the text for the track-info dialog. loadTrackInfoText
     * fills them, onPrepareDialog(2) shows them, and onSaveInstanceState keeps them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info text. It is read from the dialog in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog(2).
     */
    int trackInfoScrollY;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so the lookup can start again
     * when dialog 3 is prepared after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it stays
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Null means not registered. onStart registers it and onStop unregisters it and nulls it, so
     * each start registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set only in the cache connection's onServiceConnected and cleared in onStop or on
     * disconnect.
     */
    private boolean audioCacheBound;
    /**
     * When true, track 0 is played once the service and playlist are both available; onCreate
     * resets it.
     */
    private boolean autoPlayPendingExecute;
    /**
     * A single Toast reused by showToast so rapid mode toggles replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean analyticsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Receives load, expand, save and error broadcasts from the playlist manager; registered only
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Accent colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Whether the track list comes from the playlist manager. It is computed from the track types
     * and files, saved across recreation, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run there; used to switch dialogs outside the current callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio127608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource and are returned to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Many UI updates depend on this check: the service must be bound, a playlist loaded, and the
     * service playing a list that isSame as this one. Otherwise the controls show the idle state.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS became a runtime-approved permission on Android 6.0 (API 23); earlier
     * versions grant it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or the device has a phone radio. On a
     * device whose phone type is PHONE_TYPE_NONE, the ringtone menu entry is hidden and
     * setAsRingtone refuses TYPE_RINGTONE.
     */
    private boolean canSetRingtoneOnCellular() {
        boolean result;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the recorded request moves
     * on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues only when both a menu group and a track index were recorded before
                // leaving for the settings screen.
                if (pendingRequestCode != -1 & pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the music-control buttons by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            String action;
            Intent svcIntent;
            if (i == R.id.play) {
                // Play hands this playlist to the service and starts the service's play action at
                // the playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The same value 0 goes into the service field and into the PLAYER_TYPE extra,
                    // matching the extra onStart puts on the bind intent.
                    audioService.playerType = 0;
                    action = audioService.getPlayAction();
                    svcIntent = new Intent(action, null, this, audioService.getClass());
                    svcIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0
                    );
                    svcIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    String eventName = getEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                // Pause and stop only forward the service's own action and do nothing while the
                // service is unbound.
                if (audioService != null) {
                    action = audioService.getPauseAction();
                    svcIntent = new Intent(action, null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    action = audioService.getStopAction();
                    svcIntent = new Intent(action, null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (i == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn so the highlight
                // follows it.
                if (isPlayingPlaylist()) {
                    action = audioService.getPreviousAction();
                    svcIntent = new Intent(action, null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    action = audioService.getNextAction();
                    svcIntent = new Intent(action, null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    // Mirrors the previous button, with the change tagged MANUAL for the playlist.
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL. Each switch shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The row position is used as each item's id so
     * onContextItemSelected can recover the track index from getItemId, and the group id picks the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;
            item = playlist.getItem(position);
            // With no item at that position, the header falls back to a generic title and the info
            // entry is left out, but the sound and share entries are still offered.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same rule setAsRingtone applies.
            if (ringtoneMenuEnabled && canSetRingtoneOnCellular()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds a fixed playlist at
     * once or asks the playlist manager for an expandable one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio127608_activity_title);

        // Inflates the music controls into the stub; NO_ID leaves the inflated root with the id
        // set in its own layout.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility often; the other buttons only need their click listener.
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

        ImageButton imageBtn = (ImageButton) findViewById(R.id.prev);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.next);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so layout can
        // skip re-measuring it when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }

        // Becomes true when the info dialog was showing or a lookup was in flight. In that case
        // the playlist load below asks for a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Saved state brings back the dialog fields, the failed-lookup URL, the
            // refresh-spinner flags and the expandable flag.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is drawn at once instead of waiting for the service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can restart the refresh spinner and keep or remove
            // the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Index to play on arrival, or -1. It is consumed once by refreshList or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPendingExecute = false;

        // When the manager is not busy, this decides between an expandable list (loaded through
        // the manager) and a fixed list built right here.
        if (!Audio127608_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio127608_track_types,
                R.array.Audio127608_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // Example: on a fresh start with no info dialog, maxAge is DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms); with the dialog showing or being restored it is 0.
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built directly from the four track arrays with the same storage
                // key that expandPlaylist uses, takes its modes from preferences, and is shown at
                // once by refreshList.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storageKey = "Audio127608/playlist_4";
                Playlist.Builder filled = expander.addTracks(this,
                    R.array.Audio127608_track_files,
                    R.array.Audio127608_track_titles,
                    R.array.Audio127608_track_descriptions,
                    R.array.Audio127608_track_types
                );
                filled.type = Playlist.PlayMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy the playlist stays null here and arrives later through
            // PlaylistManagerReceiver. The flags are only computed on a fresh start, since after
            // recreation they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio127608_track_types,
                    R.array.Audio127608_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // Starts, or queues, the refresh spinner so a running expansion is visible.
            if (Audio127608_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stores the rotation; it is not set when no display is returned.
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the icon colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Returns false when the cache service is unbound or the path is null or empty; otherwise it
     * reports whether the file exists at the cache service's path for that URI.
     */
    private boolean isCachedFile(String path) {
        boolean isCached = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            File cachedFile = new File(audioCacheService.getItemPath(path));
            isCached = cachedFile.exists();
        }
        return isCached;
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item stays only for expandable
     * playlists. refreshMenuItem is null otherwise, so show/hideRefreshAction only track
     * startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles both the row menu built in onCreateItemContextMenu and groups 11 to 19. The item id
     * carries the track index, and id -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean isPlayingPlaylist = false;

        switch (item.getGroupId()) {
            // Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the
            // actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // The ringtone, notification and alarm groups share one flow. If settings can already
            // be written, they go straight to the storage-permission step; otherwise they first
            // send the user to the write-settings screen, and onActivityResult resumes.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share sends a plain-text ACTION_SEND built by getListeningText, falling back to the
            // source name when that text is empty. A missing playlist or item shows a toast and
            // starts nothing.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String listeningText = "";
                            listeningText = getListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                String contentParseCategory = SourceHelper.getSourceName(this, sourceId);
                                listeningText = getString(
                                    R.string.listening_to,
                                    contentParseCategory
                                );
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Pause (16) and stop (17) act only when the row is the service's current track in
            // this playlist; autoplay is turned off first.
            case 16:
                if (audioService != null && this.playlist != null) {
                    isPlayingPlaylist = (this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index));
                }
                if (isPlayingPlaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    isPlayingPlaylist = (this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index));
                }
                if (isPlayingPlaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind (18): on the current track the service seeks to 0 and any cached progress is
            // reset. On any other row only the cached progress is reset, and only when the cache
            // service is bound. Rows are redrawn only when one of these happened.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getUri(index),
                                0
                            );
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUri(index),
                            0
                        );

                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download and play (11) applies only to downloadable, non-live items. It builds a
            // PLAY intent for the playback service with the track index, player type, playlist id,
            // manager prefix, optional title, and a PendingIntent that reloads the playlist, then
            // wraps it as a PendingIntent handed to the cache service along with the download.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                        && !downloadItem.type.isLiveStream()) {
                        PendingIntent autoplay = null;
                        // Distinct request codes keep the two PendingIntents apart, since
                        // getService with flags 0 returns an existing PendingIntent when the
                        // request code and intent match.
                        int pendingIntentId = RequestCodes.next();
                        Playlist updateList = playlist;

                        String title = downloadItem.title;
                        Intent svcIntent = new Intent(
                            "com.tallarix.dancehallsoundeffects.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        svcIntent.putExtra(
                            "com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX",
                            index
                        );
                        svcIntent.putExtra(
                            "com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE",
                            0
                        );
                        if (updateList != null) {
                            svcIntent.putExtra(
                                "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_ID",
                                updateList.id
                            );
                        }
                        svcIntent.putExtra(
                            "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio127608_PlaylistManager.getPrefix()
                        );
                        // The title extra is left out for a null or empty title.
                        if (title != null && !title.isEmpty()) {
                            svcIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TITLE", title);
                        }

                        Intent updateIntent = Audio127608_PlaylistManager.createLoadIntent(
                            this,
                            this.PLAYLIST_FILE
                        );
                        svcIntent.putExtra(
                            "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                updateIntent,
                                0
                            )
                        );

                        autoplay = PendingIntent.getService(
                            this,
                            pendingIntentId,
                            svcIntent,
                            0
                        );
                        // A null PendingIntent shows the error toast and queues nothing.
                        if (autoplay != null) {
                            // With the cache service bound, the download is queued by a direct
                            // call. Otherwise the same URI and autoplay PendingIntent go to the
                            // service as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                    downloadItem.uri,
                                    false,
                                    true,
                                    autoplay
                                );
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                    "com.tallarix.dancehallsoundeffects.extra.FROM_URI",
                                    downloadItem.uri
                                );
                                cacheIntent.putExtra(
                                    "com.tallarix.dancehallsoundeffects.extra.AUTOPLAY",
                                    true
                                );
                                cacheIntent.putExtra(
                                    "com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT",
                                    autoplay
                                );
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Download only (12) follows the same downloadable, non-live rule, with autoplay false
            // in the fallback intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                "com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra(
                                "com.tallarix.dancehallsoundeffects.extra.FROM_URI",
                                selectedItem.uri
                            );
                            intent.putExtra(
                                "com.tallarix.dancehallsoundeffects.extra.AUTOPLAY",
                                false
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel (13) needs the bound cache service; it has no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Delete (19) removes the cached copy, using a DELETE intent when the cache service is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                "com.tallarix.dancehallsoundeffects.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra(
                                "com.tallarix.dancehallsoundeffects.extra.FROM_URI",
                                selectedItem.uri
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true, even when its
            // conditions stopped it from acting.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in trackInfoView, and 3 is an
     * indeterminate progress dialog while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per creation. onPrepareDialog and onSaveInstanceState read it
                // through this field.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a task running, cancel stops it, clears the pending item so saved
                        // state will not restart it, and removes the managed dialog so it is not
                        // restored.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the item dropped so nothing is restarted; the service
        // reference is cleared, while unbinding was already done in onStop.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items; anything not marked handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, because the expanded list replaces the adapter's
            // data and refreshList restores the saved index.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the "no track"
                // placeholder, and appends the URI of a remote current item. Without a service
                // track it uses the playlist's current item, and as a last resort the source name.
                String text = "";
                String itemText = null;
                AudioItem currentItem;
                if (audioService != null && audioService.hasTrack()) {
                    itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemText);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        text = getListeningText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String contentParseCategory = SourceHelper.getSourceName(this, sourceId);
                    text = getString(R.string.listening_to, contentParseCategory);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Saves the list position and the playlist's player state whenever the activity leaves the
        // foreground. retainingInstance is cleared here and set again by
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown or restored: for 2 it fills the views from the
     * track-info fields, and for 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View headingView;
        TextView textView;
        switch(id) {
            case 2:
                // Only fills the views while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title is always shown, with a placeholder string when it is empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream info and description each have a heading, a
                    // divider line and a text view, all shown or hidden together depending on
                    // whether the matching field is non-empty.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same show-or-hide rule as the artist.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same rule.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream-statistics section; it is non-empty only for live streams with stream
                    // info.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section; it also restores the scroll offset, since the
                    // description is the long text.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Picks a lookup by track kind. Live streams use StreamInfoTask on the URL,
                // bundled assets use AssetMetadataTask on an AssetFileDescriptor, and other tracks
                // use RemoteTrackInfoTask on the URI.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live URL recorded as failed is not looked up again. Its dialog is
                        // shown with empty stream info, so only the title and description appear.
                        if (differsFromLastHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            StreamInfoTask infoTask = new StreamInfoTask(new Audio127608_TrackInfoLoadListener(this, trackItem));
                            pendingTrackInfoTask = infoTask;
                            infoTask.execute(trackItem.uri);
                        } else {
                            ShoutcastInfo controller = ShoutcastInfo.empty();
                            showTrackInfo(trackItem, controller);
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;
                        TrackDetailsListener task = new Audio127608_TrackInfoResultListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetMetadataTask reader = new AssetMetadataTask(task);
                            pendingTrackInfoTask = reader;
                            try {
                                String trackFile = trackItem.uri;
                                // The playlist folder is prefixed to the asset path, for example
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
                                // empty folder leaves the uri as it is.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackFile = audioFolder + "/" + trackFile;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(trackFile);
                                reader.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On a failed open the pending state is cleared. The switch from
                                // the progress dialog to the title-only info dialog is posted so
                                // it runs after the current showDialog call has finished.
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio127608_TrackInfoFallbackTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask download = new RemoteTrackInfoTask(task);
                            pendingTrackInfoTask = download;
                            download.execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item means nothing can be looked up, so the error handler is
                    // posted to run after this prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio127608_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode not in the switch leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupMenuItem = menu.findItem(R.id.shuffle_mode);
        if (groupMenuItem != null) {
            SubMenu submenu = groupMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        groupMenuItem = menu.findItem(R.id.repeat_mode);
        if (groupMenuItem != null) {
            SubMenu submenu = groupMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the context-menu group from requestSoundPermission: 1 ringtone, 2
     * notification, 3 alarm. pendingTrackIndex holds the track index.
     * An empty grantResults (interrupted request) or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including the default branch, so a later request starts from
        // an empty state.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list only: ads are refreshed and the manager's status decides the action.
     * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio127608_PlaylistManager.readStatus(
                this
            );
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores. The scroll offset is read from the live view only
     * while the info dialog is open; otherwise the key is left out and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // Saved only while a lookup is pending, which is the signal onCreate uses to treat the
            // state as restoring track info.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            int playerType = 0;
            // The bind intent carries the START action and player type 0; connection results
            // arrive in audioServiceConnection.
            String action = "com.tallarix.dancehallsoundeffects.audio.action.START";
            Intent intent;

            intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", playerType);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The cache service connection starts a CacheSyncTask once it is connected.
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver ignores them unless this playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED");
            filter.addAction("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallarix.dancehallsoundeffects.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService arrive on these two actions.
            IntentFilter filter = new IntentFilter("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager reports load, not-loaded, saved, expanded and error on these
            // actions; PlaylistManagerReceiver handles each one.
            IntentFilter filter = new IntentFilter(
                "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls show the idle state until
        // onServiceConnected calls it again.
        updateControls();
    }

    /**
     * False for a null url and for the url whose last lookup failed.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onStop() {
        // Tears down in the reverse order of onStart, after saving an expandable list.
        super.onStop();

        if (this.playlistExpandable) {
            // The playlist is not saved while the manager is itself saving or expanding.
            boolean updating = Audio127608_PlaylistManager.isSavingOrExpanding(this);
            if (!updating) {
                savePlaylist();
            }
        }

        // Stops a running cache sync, which checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means a bind call was made, even if the connection never arrived, so the
        // connection must still be released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next updateControls looks them up
        // again. A null seekBar also ends the progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Also clears any queued spinner request so a new menu does not start one.
        hideRefreshAction();
    }

    /**
     * An accent of -1 means none was found, so the controls keep their background. The theme
     * argument goes to applyThemeColors, where -1 means derive the colours and any other value is
     * used as the icon colour.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int theme) {
        if (accentColor != -1) {
            this.toolbarColor = accentColor;

            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * With -1, the default colour becomes the primary text colour of the toolbar theme, and if
     * that theme attribute is missing the previous colour stays. The active colour is the theme's
     * secondary text colour, with the default as fallback. Play, pause, prev, next and the time
     * and title texts get the default colour; shuffle and repeat start with the active one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeIndex = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                color = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeIndex));
                defaultIconColor = color;
            }
        } else {
            defaultIconColor = color;
        }
        activeIconColor = defaultIconColor;
        int themeIndex = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            activeIconColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeIndex), defaultIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for TYPE_RINGTONE only. If all pass, SetRingtoneService gets the
     * item, the playlist folder and the type; each failure shows its own toast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else if (canSetRingtoneOnCellular() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svcIntent;
                        svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(svcIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeLabel throws for any other type, and every caller here passes one of
            // the three RingtoneManager constants.
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending lookup at once, then swaps progress dialog 3 for info dialog 2 on the
     * handler's thread. Fields and the flag are set before showDialog(2) because
     * onPrepareDialog(2) reads them and fills views only when showingTrackInfo is true; the scroll
     * offset resets so new info opens at the top.
     */
    void showTrackInfo(final AudioItem item,
                       final ShoutcastInfo trackInfoController) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    loadTrackInfoText(item, trackInfoController);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup, as showTrackInfo does, so a cancel or a saved state no longer sees
     * it running.
     */
    void resetTrackState() {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new track-info dialog opens at the top.
     */
    void refreshTrackLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog(2) fills the views from the fields when showDialog(2) runs.
     */
    void prepareTrackDialog() {
    }

    /**
     * File name passed to the playlist manager for load, expand, save and the reload intent, so
     * all of them work on the same file.
     */
    private String PLAYLIST_FILE = "Audio127608_playlist.json";

    /**
     * Set by the cache connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * SHUFFLE keeps the current drawable and tints it with the default colour. SEQUENTIAL sets the
     * shuffle drawable and tints it with the secondary colour. Any other mode also sets the
     * drawable with the secondary colour and returns early.
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = this.defaultIconColor;
                    break;
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = this.activeIconColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleBtn.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list.
     * The service list is not shuffled again when it has the same tracks as the local one. The
     * mode is then committed to preferences under PLAYLIST_MODE, and a toast is shown only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (this.playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        setShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name()
                );
                // commit writes synchronously, so a getShuffleMode right after this reads the new
                // value.
                editor.commit();
            }
        }

        if (showString != null && showString.length() > 0) {
            showToast(showString);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * default colour, and ALL_TRACKS the repeat icon finishing in the default colour. Any other
     * mode returns early after tinting with the secondary colour.
     */
    private void setRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = this.defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    int accentColor = ThemeHelper.getThemeColor(this, R.attr.colorPrimary);
                    repeatBtn.setColorFilter(accentColor);
                    color = this.defaultIconColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatBtn.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, commits REPEAT_MODE to
     * preferences, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        setRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name()
                );
                editor.commit();
            }
        }

        if (showString != null && showString.length() > 0) {
            showToast(showString);
        }
    }

    /**
     * Reuses the one Toast with new text so repeated taps update a single message.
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

    // Builds the "listening to" share text from the title, the optional details and a remote uri.
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in brackets after the title. For example, artist "A" and year "1999"
                // give "Song (A, 1999)", album "B" alone gives "Song (B)", and year alone gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their URI after a space, giving something like "Song (A) "
                // plus the URI; local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI stands in for the text; with neither, an empty string is
                // formatted into the listening_to string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track-info fields before dialog 2 is shown. With real stream info, the title gains
     * the parsed song title after a blank line, and a block lists status, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void loadTrackInfoText(AudioItem item,
                                   ShoutcastInfo trackInfoController) {
        String shoutcast = "";
        String album = "";
        String artist = "";
        String year = "";

        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
        // "no stream info".
        if (trackInfoController != null && trackInfoController != ShoutcastInfo.empty()) {
            ShoutcastInfo inf = trackInfoController;
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = item.title;

            String parsedTitle = inf.getSongTitle();
            if (parsedTitle.length() > 0) {
                trackInfoTitle += newLine + newLine + parsedTitle;
            }

            String statusTitle = this.getString(R.string.metadata_status_offline);
            // Any non-zero streamStatus is shown as online.
            if (inf.streamStatus != 0) {
                statusTitle = this.getString(R.string.metadata_status_online);
            }
            int count = inf.currentListeners;
            int max = inf.maxListeners;
            int peak = inf.peakListeners;
            int total = inf.uniqueListeners;
            int bitrate = inf.bitrate;
            shoutcast = statusTitle + newLine;
            shoutcast += this.getString(R.string.metadata_current_listeners, count, total) + newLine;
            shoutcast += this.getString(R.string.metadata_peak_listeners, peak) + newLine;
            shoutcast += this.getString(R.string.metadata_max_listeners, max) + newLine;
            shoutcast += this.getString(R.string.metadata_bitrate, bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        // Artist, album and year are always reset to empty here, so those dialog sections stay
        // hidden; the description comes from the item itself.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    /**
     * One private preferences file holds both stored modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
            "com.tallarix.dancehallsoundeffects.AudioActivity",
            Context.MODE_PRIVATE
        );
        return prefs;
    }

    /**
     * A missing key reads as OFF. Enum valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            );
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Order of sources: stored preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Gives the manager an empty shell list carrying the storage key, play mode, current modes and
     * owner class, then sends EXPAND with the four track-array resource ids, the file name and a
     * save-after flag. The result returns as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expanderService = new Intent(
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio127608_PlaylistManager.class
        );
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio127608/playlist_4";
        expander.type = Playlist.PlayMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = this.getClass().getName();
        // setLastPlaylist must come before startService so the service finds the shell when it
        // handles EXPAND.
        Audio127608_PlaylistManager.setLastPlaylist(
            expander.build()
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio127608_track_files
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio127608_track_titles
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio127608_track_descriptions
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio127608_track_types
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME",
            this.PLAYLIST_FILE
        );
        expanderService.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(expanderService);

        showRefreshAction();
    }

    private boolean retainingInstance;
    /**
     * Found lazily. playTrack and onStop set it to null, which makes the next updateControls
     * refresh the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Looks the view up once and reuses it; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String timeDisplay) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    private void setTotalTimeText(String timeDisplay) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    /**
     * Moves the local cursor, then starts the service's play action at that index. The track must
     * be found in the adapter, and the service must be bound. When the service is not yet bound,
     * the play intent is also used to bind, and updateControls waits for the connection.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent svcIntent = new Intent(action, null, this, audioService.getClass());
            svcIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);
            // Forces updateControls to reload the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Phase of the pause blink; flipped after each tick of titleBlinker.
     */
    private boolean titleVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view in turn; ticks do nothing until the
            // view is cached.
            if (currentTimeView != null) {
                int state = View.INVISIBLE;
                if (titleVisible) {
                    state = View.VISIBLE;
                }
                currentTimeView.setVisibility(state);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once a second while playing. A position of -1 sets progress
     * -1 and shows "0:00", and the loop stops once playback stops or seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            int currentPos;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar each time and does nothing without it. Controls are live only when the
     * service plays this playlist; otherwise everything resets to the idle state and the rows are
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            // Duration becomes the seek-bar maximum, so positions and durations share one unit.
            if (audioService.hasTrack()) {
                int maxPos = audioService.getDuration();
                seekBar.setMax(maxPos);

                // Reloads the title when the view is not cached, nothing is shown, or the
                // placeholder is shown, so a title the service sent through broadcasts is not
                // overwritten.
                if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    String statusText = audioService.getNowPlayingText();
                    setTrackTitle(statusText);
                }

                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int finalPos = audioService.getDuration();
                if (finalPos != -1) {
                    setTotalTimeText(TimeFormatter.format(finalPos));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // text follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String seekDisplay = TimeFormatter.format(progress);
                            setCurrentTimeText(seekDisplay);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records the text in statusText, which is saved in instance state, before drawing it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The blinker is stopped only once the time view is cached, and the view is made visible so a
     * stop never leaves it hidden mid-blink.
     */
    private void hideTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
     * is playing this playlist, and the rows are redrawn after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                    .getStringExtra("com.tallarix.dancehallsoundeffects.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE",
                    0
                );
                // The state name is parsed with Enum valueOf, which throws on a missing or unknown
                // name.
                AudioService.State state = AudioService.State
                    .valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    // Paused starts the blinking time display; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets progress and blanks a real title, but leaves the "no
                        // track" placeholder alone.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text together.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String currentText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentText);
                }
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. When the service is stopped and a
                // real title is shown, the new text is blanked instead, so a stopped track does
                // not reappear.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service comes from the binder's reference and can be null, so every later use
            // checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A paused session of this playlist resumes the blink right after reconnecting.
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list that isSame as this
            // one, its instance is adopted so both share one object. If it holds a different
            // non-empty list, it is left alone. If it holds none or an empty one, it receives this
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSame(p)) {
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent takes priority over the pending play-from-start,
                // and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPendingExecute = false;
                } else if (autoPlayPendingExecute) {
                    playTrack(0);
                    autoPlayPendingExecute = false;
                }
            }

            // Icons are refreshed from the stored modes, since the service may have changed them
            // while unbound.
            Playlist.ShuffleMode mode2 = getShuffleMode();
            setShuffleIcon(mode2);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            setRepeatIcon(repeatMode);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference and the null checks
            // elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After connecting, the service switches to the shared cache file and merges this
            // activity's own cache file into it, then a sync task reconciles item states in the
            // background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio127608_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio127608.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * One listener serves both buttons, so callers branch on the "which" argument; dismissing
     * through back goes to the cancel listener.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the request and asks the user to allow writing settings. Positive opens the system
     * write-settings screen for this package with request code 50, which onActivityResult resumes;
     * negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showMessageDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(
                                Uri.parse("package:com.tallarix.dancehallsoundeffects")
                            );
                            startActivityForResult(
                                writeSettingsIntent,
                                50
                            );

                            // The rest of this will continue in onActivityResult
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
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the sound flow. Without storage permission it asks for it, showing a
     * rationale dialog first when the system suggests one, and finishes in
     * onRequestPermissionsResult. With the permission already granted it calls setAsRingtone at
     * once and clears the request.
     */
    private void requestSoundPermission(final int requestCode, final int index) {
        // Recorded before any dialog so the rationale dialog's positive button and
        // onRequestPermissionsResult can find the request. The track index goes into
        // pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code passed is the recorded pendingRequestCode,
                                    // which onRequestPermissionsResult maps back to the ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(
                                        Audio127608.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode
                                    );

                                    // The rest of this will continue in onRequestPermissionsResult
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
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode
                );
            }
        } else {
            int ringtoneType;
            // Maps groups to types: 1 ringtone, 2 notification, 3 alarm; any other code sets
            // nothing but still clears the request.
            switch (requestCode) {
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(index, ringtoneType);
                    break;
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(index, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD with the playlist file and a max age in milliseconds; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that answers it.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.action.LOAD",
            null,
            this,
            Audio127608_PlaylistManager.class
        );
        intent.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME",
            this.PLAYLIST_FILE
        );
        intent.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge
        );
        startService(intent);
    }

    /**
     * Called after a freshly loaded or expanded copy has become this.playlist, so
     * equalsPlaylist(playlist) compares the service's list with the new copy. The goal is to keep the
     * service on the track it is playing. If the service plays a list that neither matches nor
     * isSame as the loaded one, it is left untouched.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist loadedCurrentPlaylist = audioService.getPlaylist();
            if (loadedCurrentPlaylist != null) {
                Playlist.checkState();

                if (!loadedCurrentPlaylist.equalsPlaylist(playlist)) {
                    if (!loadedCurrentPlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // Worked example: the service's list says index 3, but its current item is not
                    // the item at 3. The current item is then searched in the loaded list by
                    // identity, then by URI, and if it is found at 5 the loaded list's cursor
                    // moves to 5.
                    int index = loadedCurrentPlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(loadedCurrentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves its cursor unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's current state so later saves record it.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Any path that does not return early hands the loaded list to the service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reacts to playlist-manager results. Load and expand install the manager's last playlist,
     * keep the current modes, and sync with the service; not-loaded falls back to expanding; an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 1 means the new list may be pushed to the service after merging; the checks below
            // lower it to 0.
            int playLastTrackKey = 1;

            if ("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Parsed as A || (B && C). playLastTrackKey becomes 0 when no service is bound, or
                // when the service holds a different playlist. It stays 1 when the service holds
                // this playlist or none at all. The unguarded audioService calls below rely
                // on 0 whenever the service is null.
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSame(playlist)) {
                    playLastTrackKey = 0;
                }

                // The modes are captured before the list is replaced so the loaded copy keeps the
                // user's current choices.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                // The manager passes the list through a static slot, which holds whatever was set
                // last.
                Playlist p = Audio127608_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    mergeLoadedPlaylist(playlist);
                    refreshList();

                    Playlist.ShuffleMode m2 = getShuffleMode();
                    setShuffleIcon(m2);
                    Playlist.RepeatMode r2 = getRepeatMode();
                    setRepeatIcon(r2);

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (playLastTrackKey != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes the controls and resumes the blink if this playlist is paused in
                    // the service.
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy available, the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSame(playlist)) {
                    playLastTrackKey = 0;
                }

                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                Playlist p = Audio127608_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    mergeLoadedPlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode m2 = getShuffleMode();
                    setShuffleIcon(m2);
                    Playlist.RepeatMode r2 = getRepeatMode();
                    setRepeatIcon(r2);

                    if (playLastTrackKey != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when no playlist was returned.
                hideRefreshAction();
            } else if ("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusSummaryCode = intent.getStringExtra(
                    "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS"
                );
                if (statusSummaryCode != null) {
                    // The STATUS extra is parsed with valueOf, which throws on an unknown name;
                    // only ERROR_EXPANDING affects the UI.
                    PlaylistStatus statusSummary = PlaylistStatus
                        .valueOf(statusSummaryCode);
                    switch (statusSummary) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the current list in the manager's static slot, then sends SAVE with the file name;
     * the order matters because the service reads that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.tallarix.dancehallsoundeffects.Audio127608.PlaylistManager.action.SAVE",
            null,
            this,
            Audio127608_PlaylistManager.class
        );
        intent.putExtra(
            "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME",
            this.PLAYLIST_FILE
        );
        Audio127608_PlaylistManager.setLastPlaylist(
            this.playlist
        );
        startService(intent);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; other values throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * With no menu item yet, startProgressWhenReady records the request. onCreateOptionsMenu starts the
     * spinner later, and the flag is kept in saved state.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.start(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Stops the spinner if the item exists and also cancels a queued start, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.stop(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launch intent, or -1. It is consumed once, by refreshList or
     * onServiceConnected, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and otherwise swaps in the current playlist. It then restores the scroll position and runs
     * any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio127608
                ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so a paused track of this list is not restarted. The request is consumed either
                // way.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPendingExecute = false;
            } else if (autoPlayPendingExecute) {
                boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }

                autoPlayPendingExecute = false;
            }
        }
    }

    private void restoreListIndex() {
        // getPreferences is private to this activity class, so the index does not collide with the
        // mode preferences file.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when none is fully visible, along with
            // the playlist's player state and current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; the background pass reads the activity's
         * fields through it.
         */
        Audio127608 owner;

        @Override
        protected void onCancelled() {

        }

        /**
         * With the playback service present, each cached item is reconciled in one pass. Pins are
         * dropped when caching is off or the file is gone, downloaded files are pinned or reset to
         * NONE, queued downloads start when allowed, stale PLAYING or STREAMING marks become
         * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Without the service
         * only the pin rules run.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            int len;
            String id;
            AudioItem item1;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // Both flags are read once per run, so every item in one pass is judged against
                // the same state.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                AudioItem playingItem;
                boolean itemDone;
                if (owner.audioService != null) {
                    // When the service plays a different list, playingItem is the empty item, so
                    // no row counts as the current track.
                    boolean isPlaying = owner.playlist.isSame(owner.audioService.getPlaylist());
                    if (isPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int len2 = owner.playlist.size();
                    for (int i = 0; i < len2; i++) {
                        // Checked before each item so cancelling from onStop ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        item1 = owner.playlist.getItem(i);
                        if (item1 != null) {
                            id = item1.uri;
                            itemDone = item1.matches(playingItem);
                            // Example: a pinned item whose file is missing is unpinned and counts
                            // as an update; a DOWNLOADED item whose file exists while caching is
                            // allowed becomes pinned.
                            if (owner.audioCacheService.hasCacheItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.pinned) {
                                    if (!cacheAllowed || !owner.isCachedFile(id)) {
                                        owner.audioCacheService.setItemPinned(id, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAllowed && owner.isCachedFile(id)) {
                                        owner.audioCacheService.setItemPinned(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                // The status comes from the cache item read at the start of this
                                // item, before the pin changes above.
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(
                                            item1.uri
                                        );
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                    && (!isPlaying || !itemDone)) {
                                    owner.audioCacheService.setItemStatus(
                                        id,
                                        CacheItem.Status.STOPPED
                                    );
                                    updated = true;
                                }
                            }
                            if (isPlaying && itemDone) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                            id,
                                            CacheItem.Status.STREAMING
                                        );
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                            id,
                                            CacheItem.Status.PLAYING
                                        );
                                    }

                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                        id,
                                        CacheItem.Status.PAUSED
                                    );
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, the continue statements skip items that needed
                    // no change so they do not mark the pass as updated.
                    len = owner.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item1 = owner.playlist.getItem(i);
                        if (item1 != null) {
                            id = item1.uri;
                            if (owner.audioCacheService.hasCacheItem(id)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                                if (cacheItem.pinned) {
                                    if (!cacheAllowed || !owner.isCachedFile(id)) {
                                        owner.audioCacheService.setItemPinned(id, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAllowed && owner.isCachedFile(id)) {
                                        owner.audioCacheService.setItemPinned(id, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(id, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            RecyclerView.Adapter adapter;
            if (!isCancelled()
                && updated && owner.recyclerView != null) {
                adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
