/*
 * Shows a list of sound tracks and lets the user play, download, share or inspect them, or set one
 * as ringtone, notification or alarm sound. Playback is delegated to a bound audio service and
 * cache state to a bound cache service; onStart binds both and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. The connection callbacks reconcile
 * this activity's playlist with the one the audio service already holds, then run any pending
 * auto-play. The playlist is either built here from resource arrays or loaded or expanded by a
 * playlist manager service and delivered by broadcast. Track info lookups and ringtone permission
 * round trips keep their progress in fields, and those fields survive recreation.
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
import android.content.res.Resources;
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
import unnamed.BlinkController;
import unnamed.TrackInfoTask;
import unnamed.RefreshAnimationUtils;
import unnamed.RemoteTrackInfoTask;
import unnamed.NetworkUtils;
import unnamed.AudioListAdapter;
import unnamed.PlaylistStatus;
import unnamed.PlayerType;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastInfo;
import unnamed.SourceHelper;
import unnamed.StreamInfoTask;
import unnamed.TimeFormatter;
import unnamed.TrackDetailsListener;
import unnamed.TrackInfoFetcher;

/**
 * Implements the adapter's row click and context menu callbacks and the view click callback, so
 * list rows and transport buttons all route back into this activity.
 */
public class Audio118362 extends AndromoActivity implements AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener,
		View.OnClickListener
{
	/**
	 * Taken from the binder's weak-style reference when the connection arrives and cleared in
	 * onDestroy; binding is asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects; when it is still null, download and delete requests are
	 * sent to AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Guards unbindService in onStop, so the cache connection is unbound only after it has
	 * actually connected.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastHelper;
	/**
	 * Started anew on each cache service connection and cancelled in onStop, so at most one
	 * reconciliation pass runs while the activity is visible.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view, saved across recreation and reapplied
	 * after the dialog text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the whole content of the info dialog; onPrepareDialog hides a
	 * section's heading, rule and text when its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved in instance state, so after recreation
	 * onCreate knows a lookup was in progress and the restored progress dialog restarts it.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup for pendingItem; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a track uri by differsFromLastHtml; a live stream whose uri equals it skips
	 * the network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the playlist manager must load or expand;
	 * it decides the load on restart and the save on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the audio service exist; cleared after
	 * one use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
	 * and onUserLeaveHint leave playback running across a configuration change.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item, which only expandable playlists use.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate looks it up; used to name the source in share text when no track label is
	 * available.
	 */
	int sourceId = -1;
	/**
	 * pendingRequestType and pendingTrackIndex hold a ringtone request across permission prompts
	 * and the write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick repeat-mode toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
	 * second time before the connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Phase of the time label blink; each run of the blink runnable applies it and then flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that builds the activity, so lookup callbacks can post dialog work
	 * back to the UI thread through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation from leaving the screen.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's auto-play extra, -1 for none; consumed by the first
	 * service connection or by refreshAdapter, whichever can play first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item. The title is followed by whichever of artist, album and
	 * year are present, in that order, joined by ", " inside parentheses; remote items also get
	 * their uri after a space. For title "Horn", no artist, album "Set A" and a local file the
	 * label is "Horn (Set A)". With no title the uri alone is used, and with neither an empty
	 * label is still wrapped by the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			label = item.title;

			// The parentheses are added only when at least one of the three parts is non-empty, so
			// a bare title gets no empty "()".
			if (haveArtist || haveAlbum || haveYear) {
				label += " (";
				if (haveArtist) {
					label += artist;
					if (haveAlbum) {
						label += ", " + album;
					}
					if (haveYear) {
						label += ", " + year;
					}
				} else if (haveAlbum) {
					label += album;
					if (haveYear) {
						label += ", " + year;
					}
				} else if (haveYear) {
					label += year;
				}

				label += ")";
			}

			// Remote items show their uri even when a title exists, so the shared text points at
			// the stream itself.
			if (item.isRemote()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
				label = item.uri;
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Reconciles playlists when the audio service connects. If the service already holds a
	 * non-empty list that isSame as ours, the service's instance replaces ours so the rows reflect
	 * its current index and state; if it holds nothing, ours is handed over. A different non-empty
	 * list is left alone. Pending auto-play then runs: an explicit track index wins over
	 * autoPlayFirst, and both are cleared so a later reconnect does not replay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service list of size 0 is treated like having none, so ours replaces it.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSame(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// Auto-play waits for this point when refreshAdapter ran before the service
				// existed, because playTrack needs audioService to send the play intent.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, the cache file is switched and the per-activity cache file
	 * is merged in and deleted before the sync task starts, so the task reads cache state only
	 * after those calls.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio118362_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist and both services through this reference rather than the
			// outer instance, so it must be set before execute.
			cacheSyncTask.activity = Audio118362.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only cacheApi is cleared here; audioCacheService keeps its reference, and
			// cacheServiceBound now stops onStop from unbinding.
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	// Toggles the current time label on and off.
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		// Applies the current phase, then flips it, so successive runs alternate visible and
		// invisible; nothing happens until the time label view exists.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Reacts to the audio service's local broadcasts, but only while the service is playing this
	 * activity's playlist, so events from another list never touch these rows. A state change
	 * redraws every row, a position change moves the seek bar and time label, and an error message
	 * is shown in the track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (ACTION_STATE_CHANGED.equals(action)) {
				String stateStr = intent.getStringExtra(EXTRA_STATE);
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				// Position updates are ignored until a seek bar is set; the time label is looked
				// up lazily because its view may not be found earlier.
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			} else if (ACTION_ERROR.equals(action)) {
				String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				// An error broadcast without a message extra changes nothing on screen.
				if (errMsg != null) {
					showStatusText(errMsg);
				}
			}
		}
	}

	/**
	 * Polls the service for the play position and shows it. A position of -1 shows "0:00" in the
	 * label. It reposts itself every 1000 ms only while the service reports playing, so the loop
	 * stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles every playlist item's cache entry with the files on disk and, when the audio
	 * service is bound, with the player's state, off the UI thread. It returns a Boolean that is
	 * true if any entry changed, and onPostExecute redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio118362 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheEnabled;
			boolean downloadsEnabled;
			int numTracks;
			boolean updated = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, so false
			// is returned and no redraw follows.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return updated;
			}

			// With caching disallowed, every pinned item counts as missing and is unpinned, and
			// every unpinned DOWNLOADED item is reset to NONE, because the file check below never
			// runs.
			cacheEnabled = NetworkUtils.isCacheAllowed();
			downloadsEnabled = NetworkUtils.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean playingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is compared instead of a
				// real current item, and the play-state update at the end of the loop is skipped
				// because playingThisList is false.
				AudioItem currentTrack = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

				updated = false;

				numTracks = activity.playlist.size();
				for (int i = 0; i < numTracks; i++) {
					AudioItem item;

					// Cancellation is checked once per item, so cancel(true) from onStop ends the
					// loop between items rather than mid-update.
					if (isCancelled()) {
						break;
					}
					item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentTrack);

						if (activity.audioCacheService.hasCacheItem(uri)) {
							CacheItem cacheItem  = activity.audioCacheService.getCacheItem(uri);

							// A pinned entry whose file path is missing, empty or absent on disk
							// is unpinned; a pinned entry with its file present is left unchanged
							// and does not count as an update.
							if (cacheItem.pinned) {
								boolean exists = false;
								if (cacheEnabled && cacheItem != null && cacheItem.path != null) {
									if (cacheItem.path.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(uri);

										exists = new File(filePath).exists();
									}
								}

								if (!exists) {
									activity.audioCacheService.setItemPinned(uri, false);
									updated = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean exists = false;
								if (cacheEnabled && cacheItem != null && cacheItem.path != null) {
									if (cacheItem.path.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(uri);

										exists = new File(filePath).exists();
									}
								}

								if (exists) {
									activity.audioCacheService.setItemPinned(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								updated = true;
							}

							// The status is read from the entry fetched at the top of this
							// iteration, not fetched again after the changes above.
							CacheItem.Status state = cacheItem.status;
							// Queued items start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream.
							if (downloadsEnabled && state == CacheItem.Status.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
							} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
								if (!playingThisList || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
						}

						// The current track's entry mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player leaves it unchanged.
						if (playingThisList && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								CacheItem.Status newState;

								if (activity.audioService.isStreaming()) {
									newState = CacheItem.Status.STREAMING;
								} else {
									newState = CacheItem.Status.PLAYING;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
								updated = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only the file checks run; queued downloads and play
				// states are left for a pass made while the service is bound.
				updated = false;

				numTracks = activity.playlist.size();
				for (int i = 0; i < numTracks; i++) {
					AudioItem item;

					if (isCancelled()) {
						break;
					}
					item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;

						if (activity.audioCacheService.hasCacheItem(uri)) {
							CacheItem cacheItem  = activity.audioCacheService.getCacheItem(uri);

							if (cacheItem.pinned) {
								boolean exists = false;
								if (cacheEnabled && cacheItem != null && cacheItem.path != null) {
									if (cacheItem.path.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(uri);

										exists = new File(filePath).exists();
									}
								}

								if (!exists) {
									activity.audioCacheService.setItemPinned(uri, false);
									updated = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean exists = false;
								if (cacheEnabled && cacheItem != null && cacheItem.path != null) {
									if (cacheItem.path.length() > 0) {
										String filePath = activity.audioCacheService.getItemPath(uri);

										exists = new File(filePath).exists();
									}
								}

								if (exists) {
									activity.audioCacheService.setItemPinned(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean updated;

			updated = (Boolean)o;
			if (isCancelled()) {
				return;
			}

			// Every row is redrawn because the loop does not record which items changed.
			if (updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter;

				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	/**
	 * Applies a ringtone request once external storage write permission is held. The type and
	 * index are stored first so the rationale dialog and onRequestPermissionsResult can use them.
	 * The request type itself is the permission request code, so the result callback can tell
	 * which sound type to set. With permission already granted it applies at once:
	 * REQUEST_NOTIFICATION (2) for row 4 calls setAsRingtoneType(4, TYPE_NOTIFICATION), then
	 * clears the pending pair.
	 */
	private void setRingtoneWithPermission(int type, int selectedItem) {
		pendingRequestType = type;
		pendingTrackIndex = selectedItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial the user first sees an explanation; OK requests the
			// permission with the stored type as its code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio118362.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel or any other button drops the request, so a later
										// permission result finds nothing pending.
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		} else {
			switch (type) {
				case REQUEST_RINGTONE:
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the result returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 as the maximum age when
	 * an info dialog is shown or being restored, and one day otherwise.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
				this, Audio118362_PlaylistManager.class);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio118362_playlist.json");
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields from a finished lookup and shows the dialog. The pending state
	 * is cleared at once, while the view work is posted to the main handler so callers on any
	 * thread can use it. With metadata the title gains the stream's song title after a blank line,
	 * and a block lists status, listeners, peak, maximum and bitrate on separate lines; without
	 * metadata only the item title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by reference, so only that exact object
					// counts as no metadata.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");

						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
						trackInfoShoutcast = getString((metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections;
					// a lookup from an earlier track cannot leave its values behind.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll is reset before showDialog so onPrepareDialog scrolls the new text to
					// its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	// Clears the pending lookup, as the first statements of showTrackInfo do.
	void resetTrackState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Resets only the dialog scroll offset; the text fields keep their values until showTrackInfo
	 * replaces them.
	 */
	void refreshTrackLabels() {
		trackInfoScrollY = 0;
	}

	// onPrepareDialog fills the dialog from the trackInfo fields when it is shown.
	void prepareTrackDialog() {
	}

	/**
	 * Applies a repeat mode to the service and the playlist when present, then stores its name in
	 * the shared preferences file with a synchronous commit so getRepeatMode reads it back at
	 * once. A null or empty message shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeSetMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_MEDIA_PLAYER_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (modeSetMessage != null && modeSetMessage.length() > 0) {
			if (modeSetMessage != null && modeSetMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(modeSetMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the button value; the cancel
	 * listener covers back presses and touches outside, so each caller can clear its pending state
	 * on every way out.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
								   DialogInterface.OnCancelListener cancelHandler)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml and true otherwise; with
	 * lastBadHtml null, any non-null uri returns true.
	 */
	private boolean differsFromLastHtml(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * Asks the user to allow system settings writes and opens the system screen for this package.
	 * The pending type and index stay set while that screen is open, and onActivityResult resumes
	 * the request through setRingtoneWithPermission when the user returns with permission granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int selectedItem) {
		pendingRequestType = type;
		pendingTrackIndex = selectedItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.tallarix.dancehallsoundeffects"));
								startActivityForResult(intent, SET_SOUND_PERMISSION_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it after recreation;
	 * the view is looked up lazily because it may not be found earlier.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts a track through the audio service. Our playlist's current index is set first, and the
	 * adapter item at that index must exist and the service must be bound before the playlist is
	 * handed over and a play intent with the index is sent. The title view reference is dropped so
	 * the next status update looks it up again, and a bind is started if none is active.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter is null until a playlist exists; then nothing is sent to the service.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Validates a ringtone request and hands it to SetRingtoneService. The checks run in order:
	 * external storage mounted, playlist present, index valid, not a live stream, and for
	 * TYPE_RINGTONE a phone. Each failure shows a long toast and stops. The service receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtoneType(int selectedItem, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					// Only ringtones need telephony; notification and alarm sounds are still set
					// on devices without it.
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra(EXTRA_AUDIO_ITEM, item);
					intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
					intent.putExtra(EXTRA_RINGTONE_TYPE, type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. Its callers here pass only the three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(resId);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry uses the row position as its item id and the action
	 * as its group id, which onContextItemSelected reads back. The ringtone entry also requires a
	 * phone, since setAsRingtoneType refuses ringtones elsewhere.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem contextItem = playlist.getItem(position);

		if (contextItem != null) {
			menu.setHeaderTitle(contextItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhone()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Lowercases the type name and appends "_event", giving "soundboard_event".
	 */
	private static String buildEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio118362_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from a string array resource, so changing the parent list needs no code
		// change.
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker with the fixed "material" theme name.
		return parentChecker.isReachable(this, DEFAULT_THEME);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the write-settings screen is handled here. If writing is now
		// allowed and a request is pending, the storage permission step runs next; otherwise the
		// pending request is dropped.
		if (requestCode == SET_SOUND_PERMISSION_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play resends the playlist with its current index, or
	 * 0 without a playlist. Previous and next go through the service when it plays this list;
	 * otherwise only the local current index moves and rows are redrawn. The repeat button cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist sends index 0.
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 1);
				startService(intent);
				buildEventName();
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
			// Only the service can move playback, so it gets the request when it is playing this
			// list.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.ChangeSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			String message;

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The next mode follows the stored mode, so the cycle continues correctly after the
			// activity is recreated.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Dispatches a context menu choice. The item id is the row position and the group id the
	 * action; an id of -1 goes to the superclass. Sound-type choices first require the system
	 * settings write permission, then external storage permission, then the actual set. Pause,
	 * stop and reset act only on the row the service is currently playing from this list, and
	 * download actions fall back to intents when the cache service is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings permission is checked before storage permission; if it is
					// missing, the request waits in the pending fields until onActivityResult.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null) {
							String title = buildTrackLabel(selectedItem);

							// Falls back to the app's source name when the label text is empty.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_PLAY_ANY_TRACK:
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop are ignored for rows other than the service's current track of
				// this list, so another list's playback is never stopped from here.
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_RESET_POSITION:
				boolean playlistUpdated = false;

				if (audioService != null) {
					if (playlist != null) {
						// For the current track the player seeks to 0 and the cached progress is
						// zeroed; for any other row only the cached progress is zeroed, which
						// needs the cache service. Rows are redrawn only when something changed.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);

								audioCacheService.setItemProgress(uri, 0);
							}
							playlistUpdated = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(index);

							audioCacheService.setItemProgress(uri, 0);
							playlistUpdated = true;
						}
						if (playlistUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					// Live streams and non-downloadable items are skipped without a message.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						Intent intent;

						if (audioCacheService == null) {
							intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null && selectedItem.isDownloadable()) {
						if (!selectedItem.type.isLiveStream()) {
							// Builds a play intent that the cache service fires through a
							// PendingIntent after the download finishes. The two PendingIntents
							// get separate codes from RequestCodes.next(), so the system keeps
							// them distinct. The intent carries the playlist id, the manager
							// prefix and a second PendingIntent that loads the saved playlist
							// file.
							int requestCode = RequestCodes.next();
							String trackTitle = selectedItem.title;
							Intent intent = new Intent(ACTION_PLAY, null,
									this, AudioService.class);

							intent.putExtra(EXTRA_TRACK_INDEX, index);
							intent.putExtra(EXTRA_PLAYER_TYPE, 1);

							if (playlist != null) {
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio118362_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra(EXTRA_TITLE, trackTitle);
							}

							Intent loadIntent = Audio118362_PlaylistManager.createLoadIntent(this, "Audio118362_playlist.json");

							intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
									intent, 0);

							// If no PendingIntent could be made, a toast reports that the audio
							// service cannot start and no download is queued.
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
								} else {
									intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
									intent.putExtra(EXTRA_AUTOPLAY, true);
									intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case MENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent(ACTION_CACHE_DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCacheItem(selectedItem.uri);
						}
					}
				}
				break;
			case MENU_GROUP_SHOW_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);

					if (selectedItem != null) {
						// Only the item is stored here; showing the progress dialog makes
						// onPrepareDialog start the lookup.
						pendingItem = selectedItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list and restores saved state, then obtains a playlist. If the manager service
	 * is not busy, an expandable list is loaded by the manager and delivered by broadcast, and any
	 * other list is built at once from the resource arrays. If the manager is already loading or
	 * expanding, this waits for its broadcast and only recomputes flags on a fresh start. The
	 * current display rotation is recorded last for onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastHelper = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio118362_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The source id is looked up once per instance.
		if (sourceId == -1) {
			sourceId = SourceHelper.getSourceId(this);
		}
		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = false;

			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pending item means the track lookup was interrupted by recreation; the
			// playlist load then uses a maximum age of 0.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_CALL_BEGIN_PROGRESS_WHEN_ACTION_READY, false);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE, false);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// Auto-play state comes from the launching intent: -1 in the auto-play extra means no
		// track is requested.
		autoPlayFirst = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			boolean playAll = intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}
		// First use. An expandable playlist is loaded by the manager service and arrives by
		// broadcast; otherwise it is built here from the resource arrays. In both cases the id is
		// the class name, and isSame relies on that to match the service, manager and activity
		// copies.
		if (!Audio118362_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio118362_track_types, R.array.Audio118362_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A load with a zero maximum age is asked for when an info dialog is open or being
				// restored, otherwise one day.
				requestPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : DEFAULT_MAX_AGE_MILLISECS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storageKey = "Audio118362/playlist_0";
				Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio118362_track_files,
						R.array.Audio118362_track_titles,
						R.array.Audio118362_track_descriptions,
						R.array.Audio118362_track_types);
				trackBuilder.type = Playlist.PlayMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				// refreshAdapter creates the list adapter and may start auto-play if the audio
				// service is already bound.
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed from the resource arrays; after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio118362_track_types, R.array.Audio118362_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown again while an expansion started earlier is still running.
			if (Audio118362_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the two managed dialogs. The info dialog's OK and cancel both clear
	 * showingTrackInfo; its content is filled in onPrepareDialog. Cancelling the progress dialog
	 * cancels the running lookup and clears the pending item, so its result is not shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		if (dialogId == DIALOG_ID_TRACK_INFO) {
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
		} else if (dialogId == DIALOG_ID_GETTING_TRACK_INFO) {
			ProgressDialog pd = new ProgressDialog(this);

			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu. Share is promoted to the action bar with its icon, or removed.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
	 * the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
				menu, !DISABLE_PODLEADER_MENU_ITEM);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity is destroyed for good; a configuration change leaves it
	 * running because retainingConfig is then set. Any running lookup is cancelled and references
	 * are dropped.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingConfig) {
			if (audioService != null && audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Share prefers the service's now-playing text unless it is empty or
	 * equals the no_track string, adds the current remote item's uri, then falls back to the
	 * playlist's current item label, then to the source name. For now-playing text "Horn" on a
	 * remote item the message is the listening_to text for "Horn", a space and the uri. Refresh
	 * saves the scroll position before starting an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.share:
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildTrackLabel(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists; otherwise the
				// superclass sees them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stops playback when the screen is left while playing, unless the display rotation changed
	 * since onCreate. A pause caused by turning from ROTATION_0 to ROTATION_90 keeps the sound
	 * going. The scroll position is saved and retainingConfig is reset to false.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (display != null) {
				int currentRotation = display.getRotation();

				// Stop playback unless the pause comes from a rotation.
				if (displayRotation == currentRotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. For the info dialog every section is shown
	 * only when its field has text, and the scroll offset is applied in a posted runnable after
	 * layout. For the progress dialog the lookup for pendingItem starts here: live streams use
	 * StreamInfoTask, assets are opened from the app's assets, and other items use
	 * RemoteTrackInfoTask. Because this also runs when a restored progress dialog is shown, an
	 * interrupted lookup starts again after recreation.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_ID_TRACK_INFO) {
			// The info sections are filled only while the dialog is meant to show and its view
			// exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
				if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
				if (artistLine != null) { artistLine.setVisibility(View.GONE); }
				if (artistText != null) { artistText.setVisibility(View.GONE); }
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
				if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
				if (albumLine != null) { albumLine.setVisibility(View.GONE); }
				if (albumText != null) { albumText.setVisibility(View.GONE); }
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
				if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
				if (yearLine != null) { yearLine.setVisibility(View.GONE); }
				if (yearText != null) { yearText.setVisibility(View.GONE); }
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
				if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
				if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
				if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
				if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted because the new text has not been laid out yet, so
						// an immediate scrollTo could be clamped to the old height.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
				if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
				if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
			}
		} else if (dialogId == DIALOG_ID_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;

			if (item != null) {

				// A live stream equal to lastBadHtml skips the network and opens the dialog with
				// empty metadata.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						TrackInfoFetcher.Callback infoCallback = new Audio118362_TrackInfoLoadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(infoCallback);

						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackDetailsListener infoCallback = new Audio118362_TrackInfoResultListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);

						pendingTask = assetTask;
						try {
							String path = item.uri;
							// Asset paths are prefixed with the playlist folder when it is set:
							// folder "sounds" and uri "horn.mp3" open "sounds/horn.mp3".
							String libraryPath = (playlist != null) ? playlist.folder : null;

							if (libraryPath != null && !"".equals(libraryPath)) {
								path = libraryPath + "/" + path;
							}
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// On failure the pending state is cleared and the dialog shows the item alone.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio118362_TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(infoCallback);

						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, an error task is posted to the main handler instead of
				// starting a lookup.
				if (mainHandler != null) {
					mainHandler.post(new Audio118362_TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry matching the stored mode before the menu opens, so the
	 * checkmark follows changes made with the repeat button.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();

			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subItem = repeatSubMenu.findItem(menuId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed to requestPermissions. A grant applies the stored
	 * row at that type, and a denial does nothing more. Every path, including unknown codes,
	 * clears the pending pair, so one grant applies a request only once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, an EXPANDED status expands again and a SAVED status reloads
	 * the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio118362_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DEFAULT_MAX_AGE_MILLISECS);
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
	 * Called during a configuration change between onStop and onDestroy, so the flag is set when
	 * onDestroy checks it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves lookup and dialog state so recreation restores both the progress dialog's work and the
	 * info dialog's text. The scroll offset is read from the live dialog only while it is shown,
	 * so a closed dialog does not save a stale offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_CALL_BEGIN_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type preference, binds the audio service unless a bind is active or
	 * requested, and binds the cache service. Each local receiver is registered only if it is not
	 * already held; onStop unregisters it and clears the field so the next start registers it
	 * again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(ACTION_BIND, null, this, SoundboardService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; its connection callback launches a fresh sync
		// task each time.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);

			filter.addAction(ACTION_NOW_PLAYING_MESSAGE_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastHelper.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);

			filter.addAction(ACTION_SET_RINGTONE_ERROR);

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastHelper.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);

			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastHelper.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services and unregisters the receivers. View references are dropped
	 * and the spinner stopped, so a restarted activity looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio118362_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding when only a request was made also drops a connection that has not arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastHelper.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastHelper.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastHelper.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// A swatch colour of -1 leaves the stored toolbar colour unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Pressing Home or switching apps stops playback unless a configuration change is in
		// progress.
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use, and restores the saved
	 * scroll position. Pending auto-play then runs if the service is bound and either stopped or
	 * paused on another list. An explicit track is cleared even when it was not played, while
	 * autoPlayFirst is cleared only when it was the pending request. Without the service,
	 * auto-play waits for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio118362));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentList = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The stored preference wins whenever the preferences exist, since a missing key yields OFF.
	 * Only a null preferences object falls back to the playlist, then the service, then OFF. A
	 * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();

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

	private Playlist.ShuffleMode getShuffleMode() {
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

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_MEDIA_PLAYER_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;

		return mode;
	}

	/**
	 * Reads the row index from this activity's own preferences file, defaulting to 0, so a first
	 * visit starts at the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row; when none is fully visible RecyclerView returns
	 * NO_POSITION, and 0 is stored instead.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisPos == RecyclerView.NO_POSITION) {
				firstVisPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisPos);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's list isSame as
	 * ours; broadcast handling and transport buttons use this to leave other lists alone.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist =
				audioService != null
						&& playlist != null
						&& playlist.isSame(audioService.getPlaylist());

		return playingThisPlaylist;
	}

	/**
	 * System setting writes need runtime consent only from API 23 (M) on; older versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhone() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh spinner when the menu item exists, otherwise leaves a request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			RefreshAnimationUtils.start(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Remember to start the progress once the menu item exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			RefreshAnimationUtils.stop(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the playlist to the manager through its static holder, then starts the save; the
	 * holder is set before the service runs so the service finds this playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null,
				this, Audio118362_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio118362_playlist.json");
		Audio118362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager service to expand the list from the resource arrays into a new playlist. An
	 * empty playlist with this list's storage key, play mode and current shuffle and repeat modes
	 * is placed in the manager's holder, and the intent passes the resource ids and asks for a
	 * save afterwards. The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		String rootDir = "Audio118362/playlist_0";
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		// Same id as in onCreate, so isSame matches this list whatever its source.
		String playlistId = getClass().getName();

		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
				getApplicationContext(), Audio118362_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.storageKey = rootDir;
		builder.type = Playlist.PlayMode.MANUAL;
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		builder.ownerClassName = playlistId;

		Audio118362_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio118362_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio118362_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio118362_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio118362_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio118362_playlist.json");
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * PREF_LIST_INDEX lives in the activity's own preferences, while PREFS_NAME names a separate
	 * file for the repeat mode.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static final String PREFS_NAME = "com.tallarix.dancehallsoundeffects.SoundBoardActivity";
	private static final String PREF_MEDIA_PLAYER_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * One day, the maximum age passed with a normal playlist load.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String ACTION_STATE_CHANGED = "com.tallarix.dancehallsoundeffects.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_MESSAGE_CHANGED = "com.tallarix.dancehallsoundeffects.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.tallarix.dancehallsoundeffects.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.tallarix.dancehallsoundeffects.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.tallarix.dancehallsoundeffects.broadcast.ERROR";
	private static final String ACTION_PLAY = "com.tallarix.dancehallsoundeffects.audio.action.PLAY";
	/**
	 * Used only in the intent that binds the audio service.
	 */
	private static final String ACTION_BIND = "com.tallarix.dancehallsoundeffects.soundboard.action.START";

	private static final String EXTRA_STATE = "com.tallarix.dancehallsoundeffects.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.tallarix.dancehallsoundeffects.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.tallarix.dancehallsoundeffects.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.tallarix.dancehallsoundeffects.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.tallarix.dancehallsoundeffects.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.tallarix.dancehallsoundeffects.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.tallarix.dancehallsoundeffects.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.tallarix.dancehallsoundeffects.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.tallarix.dancehallsoundeffects.extra.AUTOPLAY_INTENT";

	private static final String ACTION_CACHE_DOWNLOAD = "com.tallarix.dancehallsoundeffects.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.tallarix.dancehallsoundeffects.AudioCache.action.DELETE";

	private static final String ACTION_RINGTONE_SET = "com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE";

	private static final String ACTION_PLAYLIST_LOAD = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS";

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_CALL_BEGIN_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	// Permission request codes, also kept while the write-settings screen is open.
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Context menu group ids; onContextItemSelected switches on them, and each entry's item id is
	 * the row position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_INFO = 6;

	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY_ANY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Request code for the write-settings screen; it differs from the permission request codes 1
	 * to 3, so the two result callbacks never mix them up.
	 */
	private static final int SET_SOUND_PERMISSION_CODE = 50;
	private static final boolean DISABLE_PODLEADER_MENU_ITEM = true;

	private static final String DEFAULT_THEME = "material";

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_SET_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager broadcasts. A loaded or expanded list replaces ours, keeps the
	 * stored repeat and shuffle modes, is passed to the service and shown in the list; a loaded
	 * list is also saved back. A missing saved list triggers an expansion, and an expansion error
	 * stops the spinner. Whether the service gets the new list is decided before the replacement,
	 * by comparing the service's list with our old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// The service is updated only when it holds no list or a copy of this one, so
				// playback from another list is not replaced.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio118362_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// With no usable saved list the tracks are expanded again from the resource
				// arrays.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio118362_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The spinner stops even when the manager's holder is empty.
				hideRefreshProgress();
			} else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);

				if (status != null) {
					// Only ERROR_EXPANDING needs handling here, since only an expansion runs the
					// spinner.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}

		// Keeps the service's current track when it is playing another copy of this playlist.
		private void syncPlaylistToService(Playlist playlist) {
			if (audioService != null && playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();

				if (playingPlaylist != null) {
					Playlist.checkState();
					// At both call sites the field already refers to the new list. When the
					// service's copy is a different object that isSame this list, the current
					// track index is carried over; a list that is not the same leaves the service
					// untouched.
					if (!playingPlaylist.equalsPlaylist(Audio118362.this.playlist)) {
						if (!playingPlaylist.isSame(playlist)) {
							return;
						}
						int playingIndex = playingPlaylist.getCurrentIndex();

						// The service's own index is kept when it still points at the track being
						// played. Otherwise the track is searched in the new list by item and then
						// by uri: a track at row 3 of the old copy found at row 5 of the new one
						// gives index 5.
						if (playingIndex == -1
								|| !AudioItem.areSame(playingPlaylist.getItem(playingIndex),
								audioService.getCurrentItem()))
						{
							AudioItem playingTrack = audioService.getCurrentItem();
							if (playingTrack != null) {
								playingIndex = playlist.indexOf(playingTrack);
								if (playingIndex == -1) {
									playingIndex = playlist.indexOfUri(playingTrack.uri);
								}
							} else {
								playingIndex = -1;
							}
						}
						// An index that is -1 or out of range leaves the new list's current index
						// unchanged.
						if (playlist.isValidIndex(playingIndex)) {
							playlist.setCurrentIndex(playingIndex);
						}
					}
					// The service's play order is copied, so the new list continues the same
					// order.
					playlist.playOrder = audioService.getPlayOrder();
				}
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
