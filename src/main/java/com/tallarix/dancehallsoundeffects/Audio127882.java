/*
 * Shows a fixed set of audio tracks as a list with a player bar, controls playback through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. onCreate
 * either builds the Playlist directly from resource arrays or asks Audio127882_PlaylistManager to
 * load or expand it. The manager's answers arrive as local broadcasts in PlaylistManagerReceiver,
 * which swaps the playlist field and hands it to the service through syncServicePlaylist. onStart
 * binds both services and registers the three receivers, and onStop undoes all of it, so the
 * audioService, audioCacheService and receiver fields are only usable between those two calls.
 * Playback broadcasts in AudioServiceReceiver drive the seek bar, time labels, title and
 * play/pause buttons. Row context actions set ringtones, share, fetch track info or manage
 * downloads, and the ringtone path parks its request in pendingRequestCode and pendingTrackIndex
 * across permission dialogs.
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

import com.tallarix.dancehallsoundeffects.Playlist.RepeatMode;
import com.tallarix.dancehallsoundeffects.Playlist.ShuffleMode;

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
import unnamed.TrackInfoTask;

/**
 * The activity is its own click listener for the player-bar buttons and the adapter's item click
 * and context-menu listener, so onClick, onItemClick and onCreateItemContextMenu are the entry
 * points for user actions on the bar and the list.
 */
public class Audio127882 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemContextMenuListener, AudioListAdapter.OnItemClickListener {

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent through LocalBroadcastManager inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In seconds; each postDelayed site multiplies it by 1000, giving a 1000 ms gap between
     * progress ticks.
     */
    private static final int UPDATE_PLAY_STATE_DELAY = 1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when showRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * reads it and starts the animation once the item has been found. Saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. It selects loading through
     * the playlist manager in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both a playlist and a bound service exist. Both
     * refreshPlaylistAdapter and onServiceConnected clear it after use, and an autoPlayIndex takes
     * priority over it.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean wasPlayingThisPlaylist;
            if ("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    wasPlayingThisPlaylist = false;
                }
                else {
                    wasPlayingThisPlaylist = true;
                }
                // Modes are read before the swap so the new playlist keeps the user's saved or
                // current repeat and shuffle settings instead of whatever it was loaded with.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio127882_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first so that syncServicePlaylist's equalsPlaylist
                    // check compares the service's playlist with the new instance.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Persists the playlist just adopted, together with the modes copied onto it,
                    // through the manager's SAVE action.
                    savePlaylist();
                    // syncServicePlaylist can return without calling setPlaylist, so a service
                    // already on this playlist is given the new instance here and its playerType
                    // set to 0.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Brings the seek bar, time labels and buttons in line with the service. It
                    // resets them to the no-track state when the service is on another playlist.
                    updatePlaybackUi();
                    // A paused track on this playlist starts the current-time blink again,
                    // matching the Paused case in AudioServiceReceiver.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays. The
                // manager's later EXPANDED broadcast comes back to this receiver.
                expandPlaylist();
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, with two differences: no savePlaylist here,
                // because expandPlaylist already sets SAVE_AFTER_EXPANDING, and no playback UI
                // refresh.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    wasPlayingThisPlaylist = false;
                }
                else {
                    wasPlayingThisPlaylist = true;
                }
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio127882_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the refresh spinner stops
                // whenever an expansion reports back.
                stopRefreshAnimation();
            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException on a name that is not a constant, and only
                // ERROR_EXPANDING has an effect.
                final String statusString = intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Receives the playback service's broadcasts. Every broadcast is dropped unless the service is
     * on this activity's playlist, so playback of another playlist never moves this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.STATE");
                intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a missing or unknown STATE extra, so the sender must
                // always include a valid State name.
                final AudioService.State newState = AudioService.State.valueOf(stateString);
                switch (newState) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked only while it shows a real track, so an existing
                        // "no track" label stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Shows the service's now-playing text and the pause button as soon as loading
                    // starts, before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek bar maximum, both time labels and
                        // schedules progressUpdater while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // A blinking current-time label is the paused indicator;
                            // stopTitleBlink ends it on Stopped, Preparing and Playing.
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current row's state is shown.
                // recyclerView is set in onCreate and is not null-checked here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updatePlaybackUi or the Stopped case looks it
                // up again, so position updates before that are ignored.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.tallarix.dancehallsoundeffects.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackMetadata = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the "no track" string. Otherwise, while the
                // service is Stopped and a real title is on screen, the title is blanked so a
                // stopped player does not keep showing the last track.
                if (trackMetadata == null || trackMetadata.length() == 0) {
                    trackMetadata = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    trackMetadata = "";
                }
                setTrackTitleText(trackMetadata);
            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.tallarix.dancehallsoundeffects.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with what the
     * playback service is doing. It returns a Boolean saying whether any record changed, so
     * onPostExecute can redraw the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity fields are read through this alias from the background thread that runs
         * doInBackground.
         */
        Audio127882 host = Audio127882.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsNotifyDataSetChanged = false;
            // With no playlist or no bound cache service nothing is checked, and false is
            // returned.
            if (host.playlist != null && host.audioCacheService != null) {
                // Both network flags are read once per run and apply to every item in the loop.
                final boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (host.audioService != null) {
                    // True only when the service's playlist is this one; otherwise
                    // AudioItem.empty() is compared below, and the wasPlayingLocally tests keep it
                    // from marking any item current.
                    final boolean wasPlayingLocally = host.playlist.isSame(host.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (wasPlayingLocally) {
                        currentItem = host.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String from = audioItem.uri;
                        final boolean isCurrentItem = audioItem.matches(currentItem);
                        if (host.audioCacheService.hasCacheItem(from)) {
                            final CacheItem cacheItem = host.audioCacheService.getCacheItem(from);
                            // A pinned item stays pinned only while caching is allowed and its
                            // file exists. For example, a pinned item whose cache file was deleted
                            // is unpinned here and the list is marked for redraw.
                            if (cacheItem.pinned) {
                                if (!(cacheAllowed && host.cacheFileExists(from))) {
                                    host.audioCacheService.setItemPinned(from, false);
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                            else {
                                // An unpinned DOWNLOADED item is pinned when its file is present
                                // and caching is allowed; otherwise its status drops back to NONE.
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheAllowed && host.cacheFileExists(from)) {
                                        host.audioCacheService.setItemPinned(from, true);
                                    }
                                    else {
                                        host.audioCacheService.setItemStatus(from, CacheItem.Status.NONE);
                                    }
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                            final CacheItem.Status status = cacheItem.status;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is a downloadable, non-live track.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    host.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!wasPlayingLocally || !isCurrentItem) {
                                    host.audioCacheService.setItemStatus(from, CacheItem.Status.STOPPED);
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED according
                        // to the service. A stopped service leaves the item's status unchanged.
                        if (wasPlayingLocally && isCurrentItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setItemStatus(from, CacheItem.Status.STREAMING);
                                    needsNotifyDataSetChanged = true;
                                }
                                else {
                                    host.audioCacheService.setItemStatus(from, CacheItem.Status.PLAYING);
                                    needsNotifyDataSetChanged = true;
                                }
                            }
                            else if (host.audioService.isPaused()) {
                                host.audioCacheService.setItemStatus(from, CacheItem.Status.PAUSED);
                                needsNotifyDataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    final int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String from = audioItem.uri;
                        if (!host.audioCacheService.hasCacheItem(from)) {
                            continue;
                        }
                        final CacheItem cacheItem = host.audioCacheService.getCacheItem(from);
                        if (cacheItem.pinned) {
                            if (cacheAllowed && host.cacheFileExists(from)) {
                                continue;
                            }
                            host.audioCacheService.setItemPinned(from, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            if (cacheAllowed && host.cacheFileExists(from)) {
                                host.audioCacheService.setItemPinned(from, true);
                            }
                            else {
                                host.audioCacheService.setItemStatus(from, CacheItem.Status.NONE);
                            }
                        }
                        needsNotifyDataSetChanged = true;
                    }
                }
            }
            // Boxed to Boolean because the task uses raw types; onPostExecute unboxes it.
            return needsNotifyDataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object o) {
            final boolean needsNotifyDataSetChanged = (Boolean) o;
            // Redraws only when the task was not cancelled and some record changed. The adapter is
            // looked up again here because it may have been replaced while the task ran.
            if (!isCancelled()) {
                if (needsNotifyDataSetChanged) {
                    if (host.recyclerView != null) {
                        final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * -1 means not resolved yet. onCreate fills it from SourceHelper, and it feeds the source-name
     * fallback in share text.
     */
    int sourceId = -1;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Started on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The last text passed to setTrackTitleText. Several places compare it with the no_track
     * string to tell whether a real title is showing, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Holds the value handed to onToolbarSwatchReady, which is also used as the player bar's
     * background colour.
     */
    private int toolbarColor;

    /**
     * Builds the share text for an item. With title "Horn", no album, artist "Crew" and no year it
     * gives "Horn (Crew)". A remote item then gets a space and its URI appended. Without a title
     * only the URI is used, and in that case the remote suffix is not added.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackDescription = trackTitle;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parts inside the parentheses are separated by ", " and follow the order album,
                // artist, year, skipping any that are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasArtist) {
                            trackDescription += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        trackDescription += trackArtist;
                        if (hasYear) {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
            else {
                String from = audioItem.uri;
                if (from != null && from.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // Always wrapped in the listening_to format string, including when trackDescription is
        // still empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * -1 in both means no ringtone request is waiting; pendingTrackIndex holds a playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * trackIndex is a playlist index (callers pass the context-menu item id); the RingtoneManager
     * type comes from requestCode 1, 2 or 3. Both are parked in the
     * pending fields so onRequestPermissionsResult and onActivityResult can finish the request
     * later.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The storage permission is checked only after the write-settings check done by the
        // caller. Either permission path can leave the pending fields set until a later callback
        // finishes the request.
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission with the parked code,
                // and the answer arrives in onRequestPermissionsResult, which reads
                // pendingTrackIndex. Cancel, the back key or any other button clears both pending
                // fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio127882.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the permission is requested at once under the same
                // code; onRequestPermissionsResult finishes or drops the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Any other code sets nothing but still clears the pending fields.
            switch (requestCode) {
                // Permission is already held, so the ringtone is set immediately with the
                // RingtoneManager type that matches the request code.
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAgeMilliseconds in
     * the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is being shown or restored
     * and a day otherwise, and the answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.action.LOAD", null, Audio127882.this, Audio127882_PlaylistManager.class);
        playlistIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * pendingItem is the row whose info the wait dialog is fetching, and pendingTask is the lookup
     * that is running. pendingItem is saved and restored across recreation so the lookup can be
     * started again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A URI compared in differsFromLastHtml; when a live stream's URI equals it, the network
     * lookup is skipped and title-only info is shown. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Callable from lookup callbacks on any thread. It clears the pending lookup at once, and the
     * dialog work is posted to the handler created with the activity, so views and dialogs are
     * touched on that handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The wait dialog is removed before the info dialog is shown, so the two never
                // appear together.
                removeDialog(DIALOG_WAIT_GET_TRACK_INFO_ID);
                String trackInfoTitleBuilder;
                String trackInfoString;
                // ShoutcastInfo.empty() is compared by reference; a failed lookup passes that
                // instance and gets title-only output.
                if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                    final String separator = System.getProperty("line.separator");
                    trackInfoTitleBuilder = "";
                    // With title "Radio" and song "Tune" the heading becomes "Radio", two line
                    // separators, then "Tune"; with an empty song only the item title is used.
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitleBuilder += audioItem.title + separator + separator + trackInfo.getSongTitle();
                    }
                    else {
                        trackInfoTitleBuilder += audioItem.title;
                    }

                    // A non-zero streamStatus reads as online. Each stat line ends with a
                    // separator except the bitrate line.
                    trackInfoString = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                    trackInfoString += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                    trackInfoString += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                    trackInfoString += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                    trackInfoString += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else {
                    trackInfoTitleBuilder = audioItem.title;
                    trackInfoString = "";
                }

                trackInfoTitle = trackInfoTitleBuilder;
                trackInfoShoutcast = trackInfoString;
                // Artist, album and year are cleared so onPrepareDialog hides those rows for this
                // item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Each newly shown item starts at the top of the dialog's scroll view.
                trackInfoScrollY = 0;
                // onPrepareDialog fills the dialog only while this flag is true, and the dialog's
                // OK and cancel handlers clear it.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                differsFromLastHtml(audioItem.uri);
            }
        });
    }

    /**
     * Forgets the lookup without cancelling it.
     */
    void resetTrackState() {
        pendingTask = null;
        pendingItem = null;
    }

    void refreshTrackLabels() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the views from the fields when dialog 2 is shown.
    void prepareTrackDialog() {
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist separately, then
     * updates the icon, stores the mode and optionally shows a toast. Because the mode is stored
     * in preferences, later getShuffleMode calls return it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist sharedPlaylist;
        if (audioService != null) {
            sharedPlaylist = audioService.getPlaylist();
        }
        else {
            sharedPlaylist = null;
        }
        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // Shuffles the service's copy only when it does not hold the same tracks as the
                // local playlist, which was already shuffled above. With no local playlist it is
                // always shuffled.
                if (playlist != null) {
                    shuffle = !sharedPlaylist.hasSameTracks(playlist);
                }
                if (shuffle) {
                    sharedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call made right afterwards
                // reads the new value.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * drawable and use the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the icon and the preferences. The
     * mode is stored even when neither the service nor a playlist is present.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK has its own drawable; ALL_TRACKS and OFF share the plain repeat drawable and
     * differ by tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id. Dismissing
     * with the back key goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing and when the service is on this playlist; otherwise
     * play shows. Both buttons are looked up lazily if their fields are null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here skips the line that would hide the pause button.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound and a non-empty path; the path is resolved through
     * getItemPath before the file is checked.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Example: a null url gives false, so a live-stream lookup is skipped and title-only info is
     * shown. A url equal to lastBadHtml also gives false.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Hands the loaded playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.checkState();
                // When the service already holds a playlist equal to the field, the index matching
                // is skipped and only the state and instance are handed over.
                if (!sharedPlaylist.equalsPlaylist(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new playlist is not
                    // handed over and playerType is left alone.
                    if (!sharedPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // by item and then by URI. For example, if the stored index is 3 but the
                    // service plays the item now at 4, indexOf returns 4.
                    int sharedIndex = sharedPlaylist.getCurrentIndex();
                    if (sharedIndex == -1 ||
                            !AudioItem.areSame(sharedPlaylist.getItem(sharedIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            sharedIndex = newPlaylist.indexOf(audioItem);
                            if (sharedIndex == -1) {
                                sharedIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            sharedIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(sharedIndex)) {
                        newPlaylist.setCurrentIndex(sharedIndex);
                    }
                }
                // The service's state is copied so saveListScroll stores it with the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, in which case the new playlist is
            // handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Toggled by the blink runnable on every run, alternating the current-time label between
     * visible and invisible.
     */
    private boolean timeBlinkState = false;

    /**
     * Set in onServiceConnected and nulled in onDestroy; every use checks it for null first.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Stops onStart from binding again while a bind is pending. onStop unbinds when either this or
     * audioServiceBound is set and clears both.
     */
    private boolean bindInProgress = false;
    /**
     * The playlist shown in the list. It is replaced on load or expand, and onServiceConnected may
     * replace it with the service's own instance so both edit one object.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Reschedules itself every second while the service plays; set up in the instance initializer
     * below.
     */
    private Runnable progressUpdater;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default tint until applyThemeColors overwrites both colours from the toolbar theme or the
     * swatch colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * All true here. The first four gate the row context-menu entries and their handling, and
     * shareActionEnabled gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    boolean showingTrackInfo;

    /**
     * Text for the track-info dialog rows. showTrackInfo sets them and they are restored from
     * saved state; onPrepareDialog hides any row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated once when dialog 2 is created. onPrepareDialog and onSaveInstanceState look up its
     * children.
     */
    private View trackInfoView;

    /**
     * The stored preference wins. Because getSavedRepeatMode falls back to OFF whenever
     * preferences are available, the playlist and service fallbacks apply only when getPrefs
     * returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, defaulting to SEQUENTIAL, then playlist, service
     * and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Ids for the managed dialogs: 2 is the track-info dialog and 3 is the wait dialog shown while
     * info is fetched.
     */
    final private static int DIALOG_TRACK_INFO_ID = 2;
    final private static int DIALOG_WAIT_GET_TRACK_INFO_ID = 3;

    /**
     * File the playlist manager loads, saves and expands into. PLAYLIST_PATH is used as the
     * builder's storage key.
     */
    final private static String PLAYLIST_FILENAME = "Audio127882_playlist.json";
    final private static String PLAYLIST_PATH = "Audio127882/playlist_2";

    /**
     * These three keys live in the activity's own getPreferences file, separate from the named
     * file that getPrefs uses for the repeat and shuffle modes.
     */
    final private static String LAST_LIST_INDEX_KEY = "listIndex";
    final private static String CURRENT_TRACK_KEY = "currentTrack";
    final private static String PLAYER_STATE_KEY = "playerState";

    final private static String REPEAT_MODE_KEY;
    final private static String PLAYLIST_MODE_KEY;

    /**
     * These values serve as permission request codes, as values of pendingRequestCode and as the
     * context-menu group ids for the same actions.
     */
    final private static int REQUEST_PERMISSION_RINGTONE = 1;
    final private static int REQUEST_PERMISSION_NOTIFICATION = 2;
    final private static int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for returning from the system write-settings screen, handled in
     * onActivityResult.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

    static {
        REPEAT_MODE_KEY = "REPEAT_MODE";
        PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 if nothing was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(LAST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and it is stored as 0. The player state and
            // current index are saved alongside it only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same one. Most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Below API 23 (M) writing settings needs no user grant, so the check is true; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone, and a null TelephonyManager counts as
     * present. It hides the ringtone entry and blocks setting a ringtone in setRingtone.
     */
    private boolean hasPhoneService() {
        boolean phoneServiceExists = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneServiceExists = false;
            }
        }
        return phoneServiceExists;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation later.
     */
    private void showRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.start(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            RefreshAnimationUtils.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not bound or on another playlist: the controls are disabled and reset to 0:00 with
            // the "no track" title, and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // With a track, the maximum is the duration. A position of -1 leaves progress 0 and
            // "0:00", and a duration of -1 leaves the total at "0:00".
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no real title is showing, so text set by a
                // broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                String currentTimeString = "0:00";
                String totalTimeString = "0:00";
                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeString = TimeFormatter.format(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeString);
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTimeString = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeString);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop only while playing.
                    seekBar.postDelayed(progressUpdater, UPDATE_PLAY_STATE_DELAY * 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Replaced on each call. Only drags by the user seek, and only when the service is on
            // this playlist; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist
     * before the service starts.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.action.SAVE", null, Audio127882.this, Audio127882_PlaylistManager.class);
        playlistIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio127882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Only acts once currentTimeView has been looked up. Forcing the label visible keeps a stopped
     * blink from leaving it hidden.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local index, then gives the playlist to the service and starts playback with a
     * TRACK_INDEX extra. If the service is not bound, the same intent is used to bind, and the UI
     * refresh happens in onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Without an adapter row at index, or without a service, only the local current index
        // changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio127882.this, audioService.getClass());
            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so setTrackTitleText looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindInProgress = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the playlist index, both read back in
     * onContextItemSelected. For example, group 2 with item id 5 sets track 5 as the notification
     * sound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone service; the other entries need
            // only their flags.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio127882_activity_title);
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

    /**
     * On return from the write-settings screen the permission is checked again instead of using
     * resultCode. If granted, the parked request continues into the storage check; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWriteSettings = Settings.System.canWrite(this);
                }
                else {
                    canWriteSettings = true;
                }

                if (canWriteSettings) {
                    // Continues only if both values were parked by requestWriteSettings.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Toast toast = null;

    /**
     * A single Toast is reused, so repeated calls replace the text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio127882.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play gives this playlist to the service and starts at the local current index, or at 0
        // when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                final Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio127882.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio127882.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio127882.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio127882.this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio127882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio127882.this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeSource.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio127882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            final ShuffleMode shuffleMode = getShuffleMode();
            // Anything other than SEQUENTIAL switches back to SEQUENTIAL.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            final RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the playlist index set in onCreateItemContextMenu. An id of -1 and any
        // group not listed go to the superclass.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // A ringtone needs the write-settings grant first; without it the request is
                    // parked while the user is sent to the settings screen.
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                    else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    int bodyResId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeTrack supplies the text, with the source-name text used when
                            // it is empty. A missing item or playlist shows an error toast instead
                            // of the share sheet.
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, SourceHelper.getSourceName(Audio127882.this, sourceId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            bodyResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio127882.this, bodyResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        bodyResId = R.string.error_no_playlist;
                        Toast.makeText(Audio127882.this, bodyResId, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is stored here; the lookup starts in onPrepareDialog when
                        // the wait dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT_GET_TRACK_INFO_ID);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play PendingIntent
                        // and the playlist-load PendingIntent from matching and replacing each
                        // other.
                        final int downloadRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        // The PLAY intent carries everything AudioService needs to start this
                        // track after the download finishes, including a PendingIntent that
                        // reloads the playlist file.
                        Intent playIntent = new Intent("com.tallarix.dancehallsoundeffects.audio.action.PLAY", null, Audio127882.this, AudioService.class);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_MANAGER_PREFIX", Audio127882_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TITLE", trackTitle);
                        }
                        final Intent playlistIntent = Audio127882_PlaylistManager.createLoadIntent(Audio127882.this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio127882.this,
                                        RequestCodes.next(), playlistIntent, 0));
                        final PendingIntent playIntent2 =
                                PendingIntent.getService(Audio127882.this,
                                        downloadRequestCode,
                                        playIntent,
                                        0);
                        if (playIntent2 == null) {
                            Toast.makeText(Audio127882.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent2);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD", null,
                                        Audio127882.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT", playIntent2);
                                Audio127882.this.startService(downloadIntent);
                            }

                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        Intent deleteIntent;
                        // Deletes the cache entry directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.uri);
                        }
                        else {
                            deleteIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DELETE", null, Audio127882.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                            Audio127882.this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        // Same as group 11 but with no auto-play intent and AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            downloadIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD", null, Audio127882.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.AUTOPLAY", false);
                            Audio127882.this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; with it unbound nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 16: {
                // Pause and stop apply only when the row is the service's current item on this
                // playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio127882.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio127882.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean deleteFile = false;
                    // The current row is rewound to 0 and its stored progress cleared. Another row
                    // only has its stored progress cleared, and only when the cache service is
                    // bound. The list is redrawn whenever something was reset.
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        deleteFile = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        deleteFile = true;
                    }
                    if (deleteFile) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Unlisted groups go to the superclass, while every handled group returns true even
            // when its checks prevented any action.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio127882_activity_title);

        // Music Bar
        final ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        // The ViewStub is inflated before the button lookups below, so those lookups can find the
        // player-bar views.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            final View inflatedControls = playerControls.inflate();
            if (inflatedControls == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(Audio127882.this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio127882.this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio127882.this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio127882.this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio127882.this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio127882.this);
        }

        // List
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; later methods call it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog texts, flags and status. A pending lookup item also counts as
        // restoring track info, which makes the load below pass a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once playlist and service are ready, or -1 for none; it is
            // consumed by refreshPlaylistAdapter or onServiceConnected.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is already loading or expanding, no new request is started. The
        // expandable flags are recomputed only on a fresh start, and the spinner is shown during
        // an expansion.
        if (!Audio127882_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio127882_track_types, R.array.Audio127882_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(Audio127882.this);
                builder.storageKey = PLAYLIST_PATH;
                builder = builder.addTracks(Audio127882.this,
                        R.array.Audio127882_track_files,
                        R.array.Audio127882_track_titles,
                        R.array.Audio127882_track_descriptions,
                        R.array.Audio127882_track_types);
                builder.type = Playlist.PlayMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio127882_track_types, R.array.Audio127882_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio127882_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            final Display display = manager.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The primary colour comes either from the theme's primary text colour (baseColor -1) or from
     * baseColor. The secondary colour defaults to primary and is replaced by the theme's secondary
     * text colour when a toolbar theme exists. Main controls use primary, and the shuffle and
     * repeat indicators use secondary.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = baseColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeId), primaryColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * phone service present for the ringtone type. Each failure shows a toast and returns; on
     * success SetRingtoneService does the work.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent audioIntent = new Intent(this, SetRingtoneService.class);
        audioIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM", audioItem);
        audioIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        audioIntent.putExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(audioIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeRes = R.string.alarm_sound;
                break;
            }
            default: {
                // Callers pass only the three RingtoneManager types handled above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeRes);
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs on every
     * showDialog. That is why dialog content and the lookup start are handled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_WAIT_GET_TRACK_INFO_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only cancels and removes the dialog when a lookup task
                        // exists.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_GET_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference is stored so the
        // animation can start on it, including a start requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAnimation();
            }
        }
        else {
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
        // Cancels any running lookup so its callback does not show dialogs on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The shuffle entries leave result false, so super.onOptionsItemSelected also receives
        // them.
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so restoreListScroll can return to
                // it when the new playlist is shown.
                saveListScroll();
                expandPlaylist();

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share:
                String trackDescription = "";
                // Prefers the service's now-playing text for any playlist, plus the URI for remote
                // items. Without a service track it falls back to the local current item, then to
                // the source name.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackMetadata = audioService.getNowPlayingText();
                    if (trackMetadata != null &&
                            trackMetadata.length() > 0 &&
                            !trackMetadata.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackMetadata);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, SourceHelper.getSourceName(Audio127882.this, sourceId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(share);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio127882.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each optional row shows its heading, divider and text only when its text is
                // non-empty; the title row falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoText;
                        View trackInfoHeading;
                        View trackInfoLine;
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackInfoText.setText(trackInfoTitle);
                            }
                            else {
                                trackInfoText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoArtist);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setVisibility(View.GONE);
                            }
                        }
                        trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoAlbum);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setVisibility(View.GONE);
                            }
                        }
                        trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoYear);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setVisibility(View.GONE);
                            }
                        }
                        trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoShoutcast);
                                trackInfoText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setVisibility(View.GONE);
                            }
                        }
                        trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                        trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                        trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setText(trackInfoDescription);
                                trackInfoText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the dialog has laid out
                                    // its content; an earlier scroll would have nothing to move.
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
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoText != null) {
                                trackInfoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the lookup suited to the item: a stream-info task for live streams, an
            // asset-metadata task for bundled assets and a remote-info task for other URIs. With
            // no pending item an error task is posted instead.
            case DIALOG_WAIT_GET_TRACK_INFO_ID: {
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream whose URI matches lastBadHtml skips the network and shows
                        // title-only info at once.
                        if (differsFromLastHtml(pendingItem.uri)) {
                            final AudioItem audioItem = pendingItem;
                            pendingItem = audioItem;
                            final StreamInfoTask httpTask = new StreamInfoTask(new TrackInfoLoadListener(this, audioItem));
                            pendingTask = httpTask;
                            httpTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;
                        final TrackDetailsListener listener = new TrackInfoResultListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                String playlistPath = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder; with folder
                                // "sfx" and uri "horn.mp3" the file opened is "sfx/horn.mp3".
                                if (playlistPath != null && !"".equals(playlistPath)) {
                                    assetPath = playlistPath + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and a
                                // fallback task is posted.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        }
                        else {
                            final RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the current modes; a missing submenu is skipped.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatItem;
                int repeatItemId = R.id.repeat_mode_off;
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private int lastRotation = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match saveWithPermission, and pendingTrackIndex holds the track index to
        // apply. A denial or an empty grantResults array sets nothing; the pending fields are
        // cleared on every path.
        switch (requestCode) {

            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private int autoPlayIndex = -1;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. An EXPANDED status expands again, a SAVED status
        // reloads the file with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio127882_PlaylistManager.readStatus(Audio127882.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-progress lookup item is saved so onCreate can restart it after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is omitted and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        // Read on every start so the player type follows the current preference.
        playerMode = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once with a START action; the result arrives in
        // audioConnection.
        if (!audioServiceBound && !bindInProgress) {
            bindInProgress = true;
            Intent startIntent = new Intent("com.tallarix.dancehallsoundeffects.audio.action.START", null, Audio127882.this, AudioService.class);
            startIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache-service connection starts CacheSyncTask on each bind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.tallarix.dancehallsoundeffects.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio127882.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio127882.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Until the service connects this shows the no-track state; onServiceConnected refreshes
        // it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is idle, so a running save or expansion is
        // not overlapped.
        if (playlistExpandable) {
            if (!Audio127882_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind is still pending, so a pending bind is released too.
        if (audioServiceBound || bindInProgress) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing the cached views makes the next start look them up again and stops
        // progressUpdater, which returns when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int colorHex) {
        // -1 means no swatch; the colours are still applied from colorHex.
        if (swatchId != -1) {
            toolbarColor = swatchId;

            final LinearLayout layout = (LinearLayout)Audio127882.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorHex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tallarix.dancehallsoundeffects.AudioActivity", MODE_PRIVATE);
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(final String text) {
        // statusText is updated even when the view is missing, so saved state and title
        // comparisons still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners; later calls swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio127882));
        }
        else {
            final AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean wasPlayingThisPlaylist;
            // A requested index plays when the service is stopped, or when it is paused on another
            // playlist; a playing service is left alone. autoPlayIndex is consumed either way.
            if (autoPlayIndex >= 0) {
                wasPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                }
                else if (audioService.isPaused()) {
                    if (!wasPlayingThisPlaylist) {
                        playTrack(autoPlayIndex);
                    }
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayFirst) {
                wasPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    if (!wasPlayingThisPlaylist) {
                        playTrack(0);
                    }
                }
            }
            else {
                // With nothing pending, autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void expandPlaylist() {
        // The manager's current-playlist slot gets an empty playlist carrying the storage key and
        // modes. The EXPAND intent then names the resource arrays and asks for a save afterwards.
        // The result comes back as PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio127882_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = PLAYLIST_PATH;
        builder.type = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio127882_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", R.array.Audio127882_track_files);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio127882_track_titles);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio127882_track_descriptions);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio127882_track_types);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * The runnable flips the current-time label between visible and invisible on each call.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Created while the activity is being constructed, so it posts to the thread that built the
     * activity. showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes through the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            // If paused, we need blink controller to start
            if (audioService != null) {
                // A service paused on this playlist starts the blink right after binding.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Refresh playlist
            if (playlist != null && audioService != null) {
                final Playlist sharedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSame(sharedPlaylist)) {
                        // A service already on the same playlist keeps its instance, and the
                        // activity and adapter switch to that shared object.
                        playlist = sharedPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                // A requested auto-play index wins over autoPlayFirst; both are consumed.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed because the mode fallbacks can depend on the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to the shared cache file, folds in this activity's own
            // file, then reconciles records in the background.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio127882_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }

    };

    {
        // Each run reads the service position and updates the bar and label, then reposts itself
        // after a second while playing. It stops once the service or seekBar is null.
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_PLAY_STATE_DELAY * 1000);
                }
            }

        };
    }

    /**
     * Set in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Parks the request, then asks the user to allow writing settings. OK opens the system screen
     * for this package under REQUEST_WRITE_SETTINGS, and onActivityResult resumes; cancelling
     * clears the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.tallarix.dancehallsoundeffects"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
}
