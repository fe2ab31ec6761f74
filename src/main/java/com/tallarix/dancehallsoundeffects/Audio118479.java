/*
 * Plays a list of sound clips, either built at once from resource arrays or loaded and expanded by
 * the playlist manager service. Playback goes through a bound audio service, and downloads and
 * cache records go through a bound cache service. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it and saves an expandable playlist. Manager
 * broadcasts replace the playlist, line it up with the one the service plays, and refresh the
 * list. Context-menu actions lead to sharing, cache operations, or setting a clip as ringtone
 * after a settings check and a storage permission check. The info flow runs from progress dialog 3
 * to a background fetch, then to onTrackInfoReady, then to info dialog 2.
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
import android.view.WindowManager;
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
import unnamed.TimeFormatter;
import unnamed.TrackDetailsListener;
import unnamed.TrackInfoTask;

/**
 * The activity is its own row click, row context-menu and view click listener, so refreshList
 * passes this same instance to the adapter three times.
 */
public class Audio118479
        extends AndromoActivity
        implements AudioListAdapter.OnItemClickListener,
                   AudioListAdapter.OnItemContextMenuListener,
                   View.OnClickListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy. Every use checks for null, because
     * the field stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Keeps onStart from binding the cache service twice and onStop from unbinding a connection
     * that is not there; onServiceDisconnected also clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache connection and onStop cancels it; the task reads
     * playlist, audioService and cacheService from a background thread.
     */
    private Audio118479.CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState saves it, onPrepareDialog
     * reapplies it, and it is reset to 0 whenever a new dialog opens.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch ends or is cancelled. It is saved with the instance state, and onCreate treats a
     * restored value as a fetch that was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastHtml and restored from the saved state; being volatile, the
     * latest value written by any thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service rather than being built in
     * onCreate. It makes onStop save the playlist and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist exist; refreshList and
     * onServiceConnected each clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change so onDestroy and
     * onUserLeaveHint leave playback running; onPause sets it back to false.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that had to wait for the options menu; it is saved and restored with
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not looked up yet. onCreate fills it once, and the share paths use it for the
     * fallback text.
     */
    int sourceId = -1;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
     * round trips, with -1 meaning nothing pending; every outcome sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private TextView trackTitleView;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set when the connection arrives, and serviceBindPending as soon as
     * bindService is called. onStop unbinds if either is set, so a bind that has not connected yet
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which rows onCreateItemContextMenu adds and which choices
     * onContextItemSelected carries out; shareActionEnabled governs the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinkRunnable run so the elapsed-time view alternates between shown and
     * hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog swap in onTrackInfoReady, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
     * a rotation from leaving the screen.
     */
    private int initialRotation = -1;
    private int toolbarColor;
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList acts first uses it up.
     */
    private int autoPlayTrack = -1;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null check below covers a reference
            // that yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Without a local playlist the service's own playlist is left alone and nothing
            // auto-plays until refreshList runs.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // An empty or missing service playlist simply takes ours; a different non-empty
                // one is left playing and our list keeps its own instance.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSame(oldPlaylist)) {
                    // Sharing the service's instance is what lets syncPlaylistWithService take its
                    // equalsPlaylist shortcut later.
                    playlist = oldPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the shared instance too, so rows show the
                    // service's current index and state.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the generic auto-play. Both
                // are cleared after use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Sets the cache file names on connect; a disconnect drops cacheApi together with the bound
     * flag.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Runs switchToFile before mergeAndDeleteCache, and only then starts a sync pass,
            // which needs cacheService to be set.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio118479_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each run shows the elapsed-time view if it was hidden and hides it if it was shown, and does
     * nothing before that view has been looked up.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE :
                                                                  View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekUpdater = new Runnable() {
        // Needs both the service and the seek bar; if either is missing the loop stops without
        // rescheduling.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 still goes to the seek bar, but the label shows 0:00 rather
                    // than a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // It reschedules itself only while playing, so a pause or stop ends the loop
                    // and something must post it again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio118479.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For title "Horn", album "Set A", artist "MC" and no year,
     * the text is "Horn (Set A, MC)". A remote item gets a space and its uri appended. An untitled
     * item falls back to its uri. The result is then wrapped in the listening_to string.
     */
    private String formatItemTitle(AudioItem item) {
        String playingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only if at least one of album, artist or year is
                // non-empty, and the present parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty here, so the space before the uri is always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                playingText = title;
            } else {
                // With no title and an empty or null uri, playingText stays "", so the wrapper
                // gets an empty argument.
                String streamTitle = item.uri;

                if (streamTitle != null && streamTitle.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        // A null item also reaches this line, with an empty argument.
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm. The same number doubles as the
     * permission request code, so onRequestPermissionsResult can tell which one to set. The item
     * index waits in pendingTrackIndex until the outcome is known.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // Stored before the permission check so the dialog callbacks, onRequestPermissionsResult
        // and onActivityResult can all recover the request.
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;

        // Without the storage permission the method never calls setAudioAs itself. It either
        // explains the need first or asks at once, and the grant arrives in
        // onRequestPermissionsResult under the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // They denied the permission before so we come up with a description of why we need the permission,
                // and try to ask again when the user gets that information
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode equals type here, so the result callback can map
                            // it back to ringtone, notification or alarm.
                            ActivityCompat.requestPermissions(
                                Audio118479.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode
                            );
                            break;

                        // Cancel, or any button other than OK, drops the pending request without
                        // asking.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The type itself serves as the request code, as in the rationale path.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type
                );
            }
            // Returning here means setAudioAs runs only from the callback once permission is
            // granted.
            return;
        }

        // Permission is granted, do the work
        switch (type) {
        case 1: setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
        case 2: setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
        case 3: setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request for the saved playlist file to the manager service. maxAgeMillisecs is
     * passed through: DAY_IN_MILLIS on a normal start or restart, 0 when a dialog is being
     * restored. The answer comes back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts
     * an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio118479_PlaylistManager.class);

        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME",
                        "Audio118479_playlist.json");
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        String shoutcastInfo = "";

        // The empty sentinel is recognised by identity, so only the instance from
        // ShoutcastInfo.empty() counts as no stream info.
        if (trackInfo != null && (trackInfo != ShoutcastInfo.empty())) {
            String lineBreak = System.getProperty("line.separator");
            // A song title of "Live Mix" gives the item title, two line separators, then "Live
            // Mix"; an empty song title leaves just the item title.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                 item.title + lineBreak + lineBreak + trackInfo.getSongTitle() :
                                 item.title;
            // One line each for status, current with unique listeners, peak listeners, max
            // listeners and bitrate, joined by the platform line separator.
            shoutcastInfo = getString(
                    trackInfo.streamStatus != 0 ? R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + lineBreak +
                    getString(R.string.metadata_current_listeners,
                              trackInfo.currentListeners,
                              trackInfo.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo trackInfo) {
        // The fetch counts as finished at once, so a cancel or a state save after this does not
        // treat it as running.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posted so that removing dialog 3 and showing dialog 2 happen on the handler's
            // thread, whatever thread called this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over, so a later cancel or saved state no longer sees it running.
     */
    void resetTrackState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog opens at the top; onPrepareDialog fills its labels from the fields.
     */
    void refreshTrackLabels() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before showDialog(2): onPrepareDialog sets every view of dialog 2.
     */
    void prepareTrackDialog() {
    }

    /**
     * Applies the mode to the service and to the local playlist, and saves it under REPEAT_MODE
     * where savedRepeatMode reads it back. commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.tallarix.dancehallsoundeffects.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, changes the mode without a
        // toast.
        if (message != null && message.length() > 0) {
            // The single toast is reused, so quick repeated taps replace its text instead of
            // queuing several toasts.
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
     * One listener serves both buttons and tells them apart by which. Dismissing with back or by
     * touching outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * False without a bound cache service or with an empty path; otherwise it checks the file at
     * the path the service gives for that uri.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True only for a non-null url other than lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as different.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when WRITE_SETTINGS is not granted. OK opens the system screen for this package under
     * request code 50, and onActivityResult picks the request up again from the pending fields.
     */
    private void requestSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tallarix.dancehallsoundeffects"));
                        startActivityForResult(intent, 50);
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
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Makes the service continue from the current track when a reloaded playlist replaces the one it plays
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.checkState is called before the service's playlist is compared.
                Playlist.checkState();

                // When the service already holds this activity's playlist, the index search is
                // skipped and only the player state is carried over.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service playing some other playlist keeps it; the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is the one actually
                    // playing. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, if the current clip sits at index 6 of
                    // the reloaded list, index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, such as -1, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service has no playlist or the earlier checks pass; the new
            // list becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is saved with the instance state so the text survives recreation.
        statusText = text;

        // The view is looked up lazily and cached. onStop and playTrack clear the cache, so a
        // fresh lookup follows.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int position) {
        // The local index moves even when no track or service is available, so the list can still
        // reflect the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already be set, as onCreate does; the track comes from the adapter
        // rather than the playlist.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // The play request carries the position as TRACK_INDEX and goes through startService,
            // so it is delivered whether or not the bind has completed.
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // Binding with the same play intent. serviceBindPending makes onStop release the bind
            // even if it never connects.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage, playlist, valid index, not a live stream, then
     * telephony for ringtones only. The first failure shows a long toast. Only when all pass are
     * the item, the playlist folder and the type sent to SetRingtoneService.
     */
    private void setAudioAs(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) :
                                                                    null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(
                                            R.string.unable_to_set_live_stream,
                                            describeRingtoneType(ringtoneType)
                                       ),
                                       Toast.LENGTH_LONG)
                             .show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            String text = getString(
                R.string.unable_to_set_no_external_storage,
                describeRingtoneType(ringtoneType)
            );

            Toast.makeText(this, text, Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String describeRingtoneType(int type) {
        int typeRes;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:        typeRes = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION:    typeRes = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM:           typeRes = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeRes);
    }

    /**
     * Lower-cases the literal and appends "_event", giving "soundboard_event".
     */
    private static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Looked up lazily like the title view; a layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // A null item still gets a menu, under a generic header.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone row needs telephony as well as the flag, matching the check in
            // setAudioAs.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings each playlist item's cache record in line with the files on disk and with the
     * service's player state. It returns whether anything changed, so onPostExecute can redraw the
     * list once.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;

            if (playlist != null && cacheService != null) {
                // Both network checks are read once, so the whole pass uses the same answer.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // The service's current item is considered only when the service is playing
                    // this playlist; otherwise nowPlaying is the empty item.
                    boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
                    AudioItem nowPlaying = playingPlaylist ? audioService.getCurrentItem() :
                                                             AudioItem.empty();
                    int n = playlist.size();

                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.matches(nowPlaying);

                            if (cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    // A saved item loses its flag when the cache is not allowed, even
                                    // if its file still exists, and also when the file is gone.
                                    if (!(cacheAllowed && cachedFileExists(url))) {
                                        cacheService.setItemPinned(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAllowed && cachedFileExists(url)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                // status is read from the record fetched before the changes above,
                                // so this step sees the status the item had at the start of its
                                // pass.
                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads are started only when allowed, and never for live
                                // streams or items that are not downloadable.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                           (!playingPlaylist || !isPlaying)) {
                                    cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the live
                            // service. A stopped service leaves its record as the earlier steps
                            // set it.
                            if (playingPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }

                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only pinned and downloaded records are brought in
                    // line; no playing states are touched.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheAllowed && cachedFileExists(url)) {
                                        // continue skips the needsUpdate line below, so unchanged
                                        // items do not cause a redraw.
                                        continue;
                                    }

                                    cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAllowed && cachedFileExists(url)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean)result;

            // A cancelled task or a missing list skips the redraw; one notifyDataSetChanged covers
            // every change made in the pass.
            if (!isCancelled() && needsUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an empty MANUAL playlist with the storage key and the current modes as a template,
     * then asks the manager service to expand the four resource arrays into it.
     * SAVE_AFTER_EXPANDING is set, and the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio118479_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio118479/playlist_1";
        builder.type = Playlist.PlayMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template is handed over through the static setter before startService, so it is in
        // place when the request is sent.
        Audio118479_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio118479_track_files);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio118479_track_titles);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio118479_track_descriptions);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio118479_track_types);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", "Audio118479_playlist.json");
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or once the menu exists; the EXPANDED broadcast or
        // ERROR_EXPANDING stops it.
        showRefreshAction();
    }

    private void refreshList() {
        // Quietly does nothing until onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio118479));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved under "listIndex", or to the top when nothing is saved.
        restoreListPosition();

        // Auto-play needs both a playlist and a service. If either is missing, the pending values
        // stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());

                // It plays only when the service is stopped, or paused on another playlist, so a
                // track already playing here is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && (!playingPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is used up whether or not it played, so a later refresh does
                // not replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playingPlaylist))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins. savedRepeatMode falls back to OFF when no mode is saved, so the
     * playlist and service fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();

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
     * The result is SEQUENTIAL: mode is set before the null test, so the fallback branch is
     * skipped.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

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
     * Reads the same preference file and key that setRepeatMode writes. A stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.tallarix.dancehallsoundeffects.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Uses the activity's private preferences, separate from the file that holds the repeat mode.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        LinearLayoutManager layoutManager = this.layoutManager;

        if (preferences != null) {
            int top = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, NO_POSITION is stored as
     * 0. Called from onPause and before a refresh, so a reload keeps the scroll position.
     */
    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;

        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences != null ? preferences.edit() :
                                                                    null;

            if (editor != null) {
                editor.putInt("listIndex", top);
                editor.commit();
            }
        }
    }

    /**
     * Gates previous and next, and every broadcast from the audio service, to the case where the
     * service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for changing system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE hides the ringtone
     * option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady records that the spinner must start
     * once onCreateOptionsMenu runs. The flag is false again once the spinner has actually
     * started.
     */
    private void showRefreshAction() {
        boolean startLater;

        if (refreshMenuItem != null) {
            RefreshAnimationUtils.start(refreshMenuItem);
            startLater = false;
        } else {
            // The menu is not ready yet, start the progress once it is created
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred start, so a menu created later does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.stop(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write the
     * playlist file; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio118479_PlaylistManager.class);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", "Audio118479_playlist.json");
        Audio118479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio118479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE",
                                    1);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The index moves locally without starting playback; the redraw shows the new
                    // current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is fixed, so toggling it has no effect
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();

                switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings check comes first, and setRingtoneWithPermission then
                        // checks storage, so both must be granted before setAudioAs runs.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    Intent shareIntent = null;

                    if (shareMenuEnabled) {
                        int errorMessage = 0;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                String shareText = formatItemTitle(shareItem);

                                // Falls back to naming the source when the formatted text is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                                          SourceHelper.getSourceName(this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // Stored before showDialog(3), because onPrepareDialog reads
                            // trackInfoItem to start the fetch.
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play track
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);

                        // Only downloadable items that are not live streams are handled; other
                        // items do nothing silently.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the two stay separate entries.
                            int intentId = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String itemName = downloadItem.title;
                            Intent playIntent = new Intent(
                                    "com.tallarix.dancehallsoundeffects.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 1);

                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_MANAGER_PREFIX", Audio118479_PlaylistManager.getPrefix());

                            if (itemName != null && !itemName.isEmpty()) {
                                playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TITLE", itemName);
                            }

                            // The play intent also carries a pending request to load the playlist
                            // file, and the whole play intent is handed to the cache service with
                            // the download request.
                            Intent managerIntent = Audio118479_PlaylistManager.buildLoadIntent(this, "Audio118479_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);

                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise the service is started with the same uri and auto-play
                                // extras.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(downloadItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent download = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", downloadItem.uri);
                                    download.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", true);
                                    download.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(download);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                    }

                    break;

                case 12:
                    // Download the selected item
                    if (playlist != null) {
                        // A plain download with no auto-play, using the same eligibility test as
                        // the download-and-play choice.
                        AudioItem downloadItem = playlist.getItem(position);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(downloadItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the selected item's download
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Fall through
                case 15:
                    // Play the selected item
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing, so choosing another row does nothing.
                case 16:
                    // Pause the selected item if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop the selected item if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent stop = new Intent(audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                        startService(stop);
                    }
                    break;

                case 18:
                    // Resets the stored progress of the chosen item to zero, and seeks the player
                    // to 0 as well when that item is the one playing. The list is redrawn only if
                    // something was reset.
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;

                        // Reset the selected item's position
                        if (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the selected item from the cache
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);

                        // Deletes through the bound service when there is one, otherwise through a
                        // DELETE intent with the same uri.
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheItem(deleteItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.tallarix.dancehallsoundeffects.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio118479_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The source id is looked up only once, on the first create.
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }

        boolean restoringTrackInfo = false;

        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            trackInfoItem = state.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            // The restored text is shown again at once, before any playback broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing; the value is used up by onServiceConnected or
            // refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading or expanding, a new job is started here; otherwise
        // this activity waits for that job's broadcast.
        if (!Audio118479_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio118479_track_types, R.array.Audio118479_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when restoring a dialog; otherwise one day.
                loadPlaylistFile(showingTrackInfo || restoringTrackInfo ? 0L :
                                                                DateUtils.DAY_IN_MILLIS);
            } else {
                // The non-expandable path builds the playlist at once. If the service is not bound
                // yet, onServiceConnected completes the handover and any auto-play.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio118479/playlist_1";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio118479_track_files,
                                                                         R.array.Audio118479_track_titles,
                                                                         R.array.Audio118479_track_descriptions,
                                                                         R.array.Audio118479_track_types);
                resourceBuilder.type = Playlist.PlayMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Render this here in order to prevent
            // onCreateOptionsMenu() NPEs
            if (state == null) {
                // On a first create the flags are recomputed so the menu knows whether to keep the
                // refresh item; after recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio118479_track_types, R.array.Audio118479_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio118479_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // The starting rotation is stored for onPause's check of whether the screen was only
            // rotated.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                  .setTitle(R.string.track_info_dialog_title)
                                                  .setView(trackInfoView)
                                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public final void onClick(DialogInterface dialog, int which) {
                                                          // Clearing the flag keeps onSaveInstanceState from
                                                          // recording an open dialog, so it is not reopened
                                                          // after recreation.
                                                          showingTrackInfo = false;
                                                      }
                                                  })
                                                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                      @Override
                                                      public final void onCancel(DialogInterface dialog) {
                                                          showingTrackInfo = false;
                                                      }
                                                  });
                dialog = builder.create();
                break;

            case 3:
                // Progress while the track info is fetched
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing once the task has finished and cleared
                        // trackInfoTask.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the reference stops later spinner calls from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!retainingConfiguration && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Dropping the reference means later callbacks see no service; unbinding already happened
        // in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                 .show();
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on: {
            // The shuffle mode is fixed, so this option has no effect
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.share:
            String shareText = "";

            // Get share text and start share intent
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                // The service's no_track placeholder is not shared.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem streamItem = audioService.getCurrentItem();

                if (streamItem != null && streamItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += streamItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                shareText = formatItemTitle(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        // Stop is always marked handled, even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                // Stop playback unless the activity is only being rotated
                if (initialRotation == currentRotation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The list position is saved on every pause, so restoreListPosition can use it after a
        // reload.
        saveListPosition();
        // Cleared here so that a later onDestroy that is not part of a configuration change stops
        // playback.
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while the dialog is meant to be visible and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String labelText = null;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            labelText = trackInfoTitle;
                        } else {
                            labelText = getString(R.string.track_has_no_title);
                        }

                        textView.setText(labelText);
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored only when there is a description, and
                            // it is posted so it applies after layout has measured the text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    // For live streams, a uri that is null or equal to lastBadHtml skips the
                    // network request and shows the dialog with empty stream info.
                    if (item.type.isLiveStream()) {
                        // Live streams ask the stream for listener data; other items read file
                        // metadata.
                        if (differsFromLastHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio118479_TrackInfoLoadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                        } else {
                            onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackDetailsListener callback = new Audio118479_TrackInfoResultListener(this, item);

                        // Assets are read through a file descriptor; any other item is fetched by
                        // its uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String trackPath = item.uri;
                                String playlistFolder = (playlist != null) ? playlist.folder : null;

                                // A non-empty playlist folder is put in front of the asset path:
                                // folder "sfx" and uri "horn.mp3" give "sfx/horn.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    trackPath = playlistFolder + "/" + trackPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the running state is cleared and
                                // a fallback task is posted instead of the fetch.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio118479_TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed and the failure is told.
                    if (handler != null) {
                        handler.post(new Audio118479_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission, and the item is the one stored in
     * pendingTrackIndex. Empty results are treated as a denial. The pending values are cleared
     * for every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus expanderStatus = Audio118479_PlaylistManager.loadStatus(this);

            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in flight is not started a second time.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            // The bind intent names SoundboardService with the soundboard START action and player
            // type 1.
            Intent intent = new Intent(
                    "com.tallarix.dancehallsoundeffects.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET");
            playerFilter.addAction("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, playerFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter expanderFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expanderFilter.addAction("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expanderFilter.addAction("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expanderFilter.addAction("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanderFilter.addAction("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.ERROR");
            expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, expanderFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file do not overlap.
        if (playlistExpandable && (!Audio118479_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingConfiguration && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Sanity check
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.STATE");
                intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.tallarix.dancehallsoundeffects.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needsChange = false;

            if ("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service with no playlist also counts.
                needsChange = audioService != null && (audioService.getPlaylist() == null ||
                              audioService.getPlaylist().isSame(playlist));

                // The modes are read before the swap because currentRepeatMode can fall back to
                // the current playlist.
                Playlist.RepeatMode prevRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio118479_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service had no playlist or held the old one, it is given the new
                    // one even if syncPlaylistWithService returned early.
                    if (needsChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needsChange = audioService != null && (audioService.getPlaylist() == null ||
                              audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode prevRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio118479_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (needsChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();
            } else if ("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOP
            } else if ("com.tallarix.dancehallsoundeffects.Audio118479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; a value that is not a PlaylistStatus constant
                // makes valueOf throw.
                String statusVal = intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS");

                if (statusVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);

                    switch (status) {
                        // Only an expansion error stops the spinner; other error statuses leave it
                        // as it is.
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
}
