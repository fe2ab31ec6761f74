/*
 * Runs playlist load, expand and save requests one at a time on a background worker, as an
 * IntentService, and reports each outcome through local broadcasts. Each request moves a status
 * through setStatus, which keeps it in a field and also stores its name in SharedPreferences, so
 * the static readStatus checks can see it from other components. The result playlist lives in a
 * static field shared by all callers: a load or expand replaces it, and a save or expand reads it,
 * so an expand needs an earlier load. A cancel intent is handled in onStartCommand and flags the
 * running loader or expander.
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

public class Audio127882_PlaylistManager extends IntentService {
	public Audio127882_PlaylistManager() {
		super("Audio127882_PlaylistManager");
	}

	/**
	 * Gives the prefix used by the action names; extra keys are built from EXTRA_PREFIX instead,
	 * so they do not start with this prefix.
	 */
	public static String getPrefix() {
		return CLASS_NAME + ".";
	}
	
	/**
	 * Sets a max age of 0. loadPlaylist checks age only when maxAge is above 0, so a load started
	 * this way accepts a saved file of any age. An intent without this extra gets the one-day
	 * default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(CLASS_NAME + ".action.LOAD", null, context, Audio127882_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio127882_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * isLoadingOrExpanding and isSavingOrExpanding are both true while an expand runs.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when the key was never
	 * written. Stored values come from name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			String key = "STATUS";
			if (sharedPrefs.contains(key)) {
				statusResult = PlaylistStatus.valueOf(sharedPrefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusResult;
	}
	
	/**
	 * Replaces the shared playlist that a later expand uses as its schema and a later save writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio127882_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is busy saving is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, so a second request
		// waits until the current one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails at once. An empty name still goes into the error
				// broadcast, but a null one is left out.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// Cancellation is checked after the load returns, because onStartCommand may
					// set the flag or the loader state while the load runs. The expander check
					// also catches a cancelled expander left over from an earlier expand in this
					// instance.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {  // !cancelRequested
						// A null playlist here comes with a status of NOT_FOUND, STALE or
						// ERROR_LOADING from loadPlaylist, and that status goes out in the
						// broadcast so receivers can tell the cases apart.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						} 
						if (playlist != null) {
							// Send broadcast that the playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							Audio127882_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no playlist loaded, the expand fails at once and its error broadcast
				// carries no name or id.
				Playlist schemaPlaylist = Audio127882_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				Resources resources = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean saveAfterExpanding = false;

				if (schemaPlaylist != null) {
					playlistId = schemaPlaylist.id;
					// Each id defaults to 0 when the extra is missing, and 0 is not a valid
					// resource id for getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name also passes this test, so the save flag is still read.
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(playlistFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, schemaPlaylist.id);
					} else if (schemaPlaylist != null) {
						resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(schemaPlaylist.id, schemaPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the source information to the expander
								expander.title = schemaPlaylist.title;
								expander.folder = schemaPlaylist.folder;
								expander.genre = schemaPlaylist.genre;
								expander.artworkUrl = schemaPlaylist.artworkUrl;
								// The four arrays are read from the ids in the intent. The
								// expander gets them along with the schema fields copied above,
								// and build produces the new playlist.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, because onStartCommand or onDestroy may cancel the
					// expander while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							// Send broadcast that the playlist was expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio127882_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// The save runs after the expanded broadcast, so receivers hear of the
							// expansion before the file is written. savePlaylist then moves the
							// status from EXPANDED on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the shared field. With
				// none, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio127882_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// that is already running in onHandleIntent. The fields it writes are volatile so the
		// worker thread sees the change.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();    // Stop expander
				}
				stopSelf();                  // Request that service be terminated
			}
		}
		// The cancel intent is still queued, and onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the file, checks its age, and only then reads it. Every outcome sets a status that
	 * onHandleIntent puts into its broadcast, and a playlist comes back only from a fresh read.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is opened, so the time spent opening it is not
				// counted in the age.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check maxAge
					final long age = now - loader.timestamp;
					// Example: maxAge 86400000 with timestamp 25 hours before now gives an age of
					// 90000000, so the playlist is STALE. A negative age (timestamp in the future)
					// is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The new loader replaces the field, so while the status is SAVING, onDestroy finds this
	 * loader and lets the write finish.
	 */
	private void savePlaylist(Playlist saveablePlaylist, String playlistFileName) {
		if (saveablePlaylist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			// Needed on the save-after-expand path, where the status is still EXPANDED when this
			// is called.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(saveablePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * The field supplies the status for this instance's broadcasts, and the stored name serves
	 * readStatus. commit writes synchronously, so the stored value is current once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every error broadcast carries the current status field, so callers set the status before
	 * calling. The name and id are added only when they are not null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}	
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Names both the preferences file and the action prefix.
	 */
	private static final String CLASS_NAME = "com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.tallarix.dancehallsoundeffects.PlaylistManager";

	private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = CLASS_NAME + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "." + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "." + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "." + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "." + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "." + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "." + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "." + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "." + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "." + "extra.STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers.
	 * It is held only in memory.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;  
	/**
	 * Set only in onStartCommand, and read by the load and expand paths.
	 */
	private volatile boolean cancelRequested;
}
