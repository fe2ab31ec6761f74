/*
 * Plays one track at a time with a fresh MediaPlayer per track, walking the Playlist a screen
 * hands over with setPlaylist. Commands reach onStartCommand as intents or come as calls from
 * bound screens; play, playCurrent, playNext and fail move the state through Preparing, Playing,
 * Paused and Stopped, and setState broadcasts every change locally together with playerType. A
 * play for a playlist not yet held stores its id and index, sends the screen's load PendingIntent
 * and waits for the static onPlaylistLoaded hook, which posts the loaded list to the main thread
 * before playing it.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import unnamed.ServiceBinder;

/**
 * Plays the current item of the playlist a screen hands over with setPlaylist, driven by the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT intents of getPlayAction() and the others. At the end of a
 * track it moves on as the playlist's repeat and shuffle modes say, and it reports every change
 * through local broadcasts. Screens bind it and read the service from the ServiceBinder.
 */
public class AudioService extends Service {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.tallarix.dancehallsoundeffects.";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** The service waiting for a playlist it asked a manager to load (download and play). */
	private static volatile AudioService waitingService;

	/** 1 for the soundboard player, 0 for the audio player; sent with STATE_CHANGED. */
	public int playerType;

	/**
	 * onPlaylistLoaded is called on a worker thread and posts through this handler, so the
	 * hand-over and the play it starts run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private State state = State.Stopped;
	private boolean autoPlay;
	/**
	 * Non-null only while a requested load is outstanding; waitingIndex is the track to play once
	 * that playlist arrives.
	 */
	private String waitingPlaylistId;
	private int waitingIndex;

	/** The start of this service's action names; SoundboardService answers to its own. */
	String getActionPrefix() {
		// Every action name appends PLAY, PAUSE and so on to this prefix, so a subclass that
		// overrides it answers to a distinct set of intents.
		return PREFIX + "audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A binding intent without the extra keeps the previous playerType.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without an action matches none of the branches below and only
		// clears the waiting play.
		String action = (intent != null) ? intent.getAction() : null;
		// A newer command replaces a play that still waits for its playlist.
		waitingPlaylistId = null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Defaults: index -1 means the current or paused track, and a null playlist id means
			// the list already held.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_PLAYLIST_ID),
					intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// previous() and next() only move the index; playCurrent then releases the old
				// player and starts the item now current, or stops when next ran past the end with
				// repeat OFF.
				playlist.previous();
				playCurrent();
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.ChangeSource.MANUAL);
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The static hook is cleared only while it still points at this instance, so another
		// instance that took it over is left alone.
		if (waitingService == this) {
			waitingService = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the track at index, or resumes it when it is the paused one (-1: the current track).
	 * A play for a playlist this service doesn't hold (the download-and-play intent) first has the
	 * screen's manager load that playlist, and plays once onPlaylistLoaded hands it over.
	 */
	private void play(int index, String playlistId, PendingIntent loadIntent) {
		// A different id means this service holds another list or none; without a loadIntent the
		// request is dropped.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			if (loadIntent != null) {
				waitingPlaylistId = playlistId;
				waitingIndex = index;
				// Static, so the manager can reach this service through onPlaylistLoaded without
				// binding it.
				waitingService = this;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent leaves nothing to wait for; waitingService still
					// points here, but onPlaylistLoaded then finds no matching id.
					waitingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Resuming keeps the prepared player and its position; e.g. Paused on index 3 with index
		// -1 or 3 just restarts, while index 5 falls through and starts track 5 from the
		// beginning.
		if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
			player.start();
			setState(State.Playing);
			return;
		}
		// An out-of-range index with a current item replays that item from its start; with no
		// current item next() picks the first of the play order.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentItem() == null) {
			playlist.next(Playlist.ChangeSource.MANUAL);
		}
		playCurrent();
	}

	/** Prepares and plays the playlist's current item; stops when there is none. */
	private void playCurrent() {
		// The item is read before releasePlayer, and a null playlist or item ends in stop().
		AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
		releasePlayer();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		player = new MediaPlayer();
		// While Preparing a player exists, but getCurrentPosition and getDuration keep returning
		// -1 until onPrepared sets Playing.
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only once the asynchronous preparation has finished.
				mp.start();
				setState(State.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion, which would advance to the next track.
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets sit under the playlist's folder unless it is null or empty; e.g. folder
				// "X" and uri "a.mp3" open "X/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the caller to close the descriptor as soon as setDataSource
				// returns.
				fd.close();
			} else {
				// Files and stream URLs both go to the string data source; MediaPlayer fetches a
				// remote uri itself.
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (Exception e) {
			// IOException, or the IllegalArgument/IllegalState/SecurityException of setDataSource
			fail();
		}
	}

	/**
	 * End of a track: a soundboard (MANUAL) list with repeat off stops after each sound; otherwise
	 * the next item of the play order plays (the same one for ONE_TRACK, none past the end for OFF).
	 */
	private void playNext() {
		if (playlist == null || (playlist.type == Playlist.PlayMode.MANUAL && playlist.repeatMode == Playlist.RepeatMode.OFF)) {
			stop();
			return;
		}
		// next applies the repeat and shuffle rules; with OFF past the last item the index becomes
		// -1 and playCurrent stops.
		playlist.next(Playlist.ChangeSource.MANUAL);
		playCurrent();
	}

	/** A track that cannot be played: stop, then report it, so the message stays on screen. */
	private void fail() {
		// The title is read before stop() clears currentItem, so the message can still name the
		// track that failed.
		String title = (currentItem != null) ? currentItem.title : "";
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
	}

	private void pause() {
		// Only a playing track pauses; Preparing, Paused and Stopped ignore the command.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		// Avoids a second STATE_CHANGED broadcast when already stopped.
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// The state goes out as its name string, with playerType so a receiver can tell which
		// player changed.
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// LocalBroadcastManager delivers only to receivers registered in this process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Manager hook, on the manager's worker thread: plays a playlist this service waits for. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once into a local, so an onDestroy that clears the field cannot turn it null
		// between the check and the post.
		final AudioService service = waitingService;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread: a newer command in onStartCommand clears
					// waitingPlaylistId, so a late load for a dropped request is ignored.
					if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
						service.waitingPlaylistId = null;
						service.setPlaylist(loaded);
						// A null id and intent make play skip the load branch and use the list
						// just set.
						service.play(service.waitingIndex, null, null);
					}
				}
			});
		}
	}

	/** Manager hook after EXPAND: a service waiting for that list takes it as from a load. */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list to play from; a track already playing goes on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Auto-play starts only from Stopped, so a track playing or paused keeps going on the new
		// list.
		if (autoPlay && playlist != null && state == State.Stopped) {
			playCurrent();
		}
	}

	/** Whether a list handed over later starts playing by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPreparing() {
		return state == State.Preparing;
	}

	/** Item indices of the playlist in the order next and previous follow. */
	public int[] getPlayOrder() {
		// The playlist's own array is returned; without a playlist an empty one.
		return (playlist != null) ? playlist.playOrder : new int[0];
	}

	/** Playing from the network rather than from an asset or a file. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** A track is loaded, so getNowPlayingText() names it. */
	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	/** Position in ms, -1 while no track is prepared. */
	public int getCurrentPosition() {
		// Only Playing and Paused have a prepared player; every other state returns -1 without
		// touching it.
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 while unknown. */
	public int getDuration() {
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			// The requested position is broadcast, not the one the player settles on.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped and getRepeatMode reports OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
