/*
 * Robolectric tests bind AudioService and its SoundboardService subclass the way a host would,
 * give each a Playlist built from the app's resource arrays and asset folders, and drive them by
 * calling onStartCommand and then idling the main looper so player callbacks and broadcasts run.
 * ShadowMediaPlayer is told each asset lasts 1000 ms, keyed by a data source named after the
 * asset's offset, so idling 1100 ms runs past the end of a track. Every broadcast is flattened
 * into a "NAME extra extra" string with extras sorted by key, so whole sequences can be compared.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import unnamed.ServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.tallarix.dancehallsoundeffects.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp() throws IOException {
		// An asset's data source is named by its offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the part after the broadcast prefix is kept, so a full action becomes, for
				// example, "STATE_CHANGED".
				String text = intent.getAction().substring((PREFIX + "broadcast.").length());
				Bundle extras = intent.getExtras();
				// Extras are appended in sorted key order, so the string does not depend on bundle
				// order; a broadcast with no extras is just its name, as with "TRACK_CHANGED".
				for (String key : (extras != null) ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
					text += " " + extras.get(key);
				}
				broadcasts.add(text);
			}
		}, filter);
		// The main fixture is the AUTOMATIC list of Audio127895, bound to an AudioService started
		// with player type 0.
		playlist = build("Audio127895", "Audio127895/playlist_3", Playlist.PlayMode.AUTOMATIC,
				R.array.Audio127895_track_files, R.array.Audio127895_track_titles, R.array.Audio127895_track_descriptions, R.array.Audio127895_track_types);
		service = bind(AudioService.class, "audio.action.START", 0, playlist);
	}

	/**
	 * Every built track gets a 1000 ms duration and zero preparation delay, so a play prepares
	 * immediately and reaches its end after 1000 ms of looper time.
	 */
	private Playlist build(String owner, String storageKey, Playlist.PlayMode type, int files, int titles, int descriptions, int types) throws IOException {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.ownerClassName = PREFIX + owner;
		builder.storageKey = storageKey;
		builder.type = type;
		Playlist built = builder.addTracks(app, files, titles, descriptions, types).build();
		for (int i = 0; i < built.size(); i++) {
			addMediaInfo(built, i, new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return built;
	}

	private void addMediaInfo(Playlist list, int index, ShadowMediaPlayer.MediaInfo info) throws IOException {
		// The media info must be keyed by the same data source the player sets, which here is
		// "asset@" plus the asset's start offset inside the APK.
		AssetFileDescriptor fd = app.getAssets().openFd(list.folder + "/" + list.getItem(index).uri);
		// Registering again under the same source replaces the earlier info, which is how the
		// failing-track test swaps in a scheduled error.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), info);
		fd.close();
	}

	/** The host's part of bindService: build the service and take it from its binder. */
	private <T extends AudioService> T bind(Class<T> type, String startAction, int playerType, Playlist list) {
		Intent intent = new Intent(PREFIX + startAction).putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		// Builds and creates the service, binds it, and takes the instance from the binder's
		// serviceRef, cast to the requested subclass.
		T bound = type.cast(((ServiceBinder) Robolectric.buildService(type, intent).create().get().onBind(intent)).serviceRef.get());
		// Callers pass null when the service should start without a list and wait for a manager to
		// supply one.
		bound.setPlaylist(list);
		return bound;
	}

	private void send(AudioService target, String action, int index) {
		// The index rides in TRACK_INDEX; callers pass -1 where no track is chosen, and the idle
		// lets the player and broadcasts settle before the next step.
		target.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int playingIndex(AudioService target) {
		// This is the position of the current item in the list; the repeat-mode cases expect -1
		// once playback has stopped.
		return target.getPlaylist().indexOf(target.getCurrentItem());
	}

	@Test
	public void playsAShippedAssetAndReportsPauseSeekAndStop() {
		send(service, PREFIX + "audio.action.PLAY", 1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		// The duration comes from the 1000 ms media info registered in build.
		assertEquals(1000, service.getDuration());
		send(service, service.getPauseAction(), -1);
		service.seekTo(500);
		// The idle delivers the seek completion, which is what produces the POSITION_CHANGED 500
		// broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getCurrentPosition());
		send(service, service.getPlayAction(), 1);
		send(service, service.getStopAction(), -1);
		assertFalse(service.hasTrack());
		assertEquals("No sound", service.getNowPlayingText());
		// Preparing comes first, then the track and its text change, then Playing; each later
		// command adds exactly one state change.
		assertEquals(Arrays.asList("STATE_CHANGED 0 Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Rewind",
				"STATE_CHANGED 0 Playing", "STATE_CHANGED 0 Paused", "POSITION_CHANGED 500", "STATE_CHANGED 0 Playing",
				"STATE_CHANGED 0 Stopped"), broadcasts);
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// {mode, index after NEXT on the last track, index after PREVIOUS on the first}; -1: stopped
		Object[][] cases = {{Playlist.RepeatMode.OFF, -1, 0}, {Playlist.RepeatMode.ONE_TRACK, 2, 0}, {Playlist.RepeatMode.ALL_TRACKS, 0, 2}};
		// Each row plays the last track and sends NEXT, then plays the first and sends PREVIOUS:
		// OFF stops after the last track (-1) and stays on 0, ONE_TRACK stays on 2 and 0, and
		// ALL_TRACKS wraps from 2 to 0 and from 0 to 2.
		for (Object[] row : cases) {
			service.setRepeatMode((Playlist.RepeatMode) row[0]);
			send(service, service.getPlayAction(), 2);
			send(service, service.getNextAction(), -1);
			assertEquals(row[0] + " next", row[1], playingIndex(service));
			send(service, service.getPlayAction(), 0);
			send(service, service.getPreviousAction(), -1);
			assertEquals(row[0] + " previous", row[2], playingIndex(service));
		}
	}

	@Test
	public void theEndOfATrackAdvancesAsThePlayModeAndRepeatModeSay() throws IOException {
		send(service, service.getPlayAction(), 1);
		// 1100 ms passes the 1000 ms end of track 1, and the AUTOMATIC list moves on to track 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, playingIndex(service));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// A second 1100 ms ends the last track, and the service stops instead of wrapping.
		assertEquals(AudioService.State.Stopped, service.getState());

		// A soundboard stops after each sound unless a repeat mode is on.
		Playlist sounds = build("Audio118362", "Audio118362/playlist_0", Playlist.PlayMode.MANUAL,
				R.array.Audio118362_track_files, R.array.Audio118362_track_titles, R.array.Audio118362_track_descriptions, R.array.Audio118362_track_types);
		AudioService soundboard = bind(SoundboardService.class, "soundboard.action.START", 1, sounds);
		// The soundboard's actions use the soundboard prefix, so commands must be built from its
		// getters rather than the audio ones.
		assertEquals(PREFIX + "soundboard.action.PLAY", soundboard.getPlayAction());
		send(soundboard, soundboard.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.State.Stopped, soundboard.getState());
		soundboard.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(soundboard, soundboard.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// With ONE_TRACK the same sound starts again after it ends, so the service is still
		// Playing on index 0.
		assertEquals(AudioService.State.Playing, soundboard.getState());
		assertEquals(0, playingIndex(soundboard));
		// The first extra reads 1 here, where the type-0 service's state broadcasts read 0.
		assertEquals("STATE_CHANGED 1 Playing", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void aTrackThatFailsBroadcastsErrorAndStops() throws IOException {
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error fires 100 ms into playback, so idling 200 ms passes it.
		failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		addMediaInfo(playlist, 2, failing);
		send(service, service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(Arrays.asList("STATE_CHANGED 0 Stopped", "ERROR Unable to play Crowd Cheer"), broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));

		// With the folder pointing nowhere, the asset cannot be opened, and the play fails at once
		// without any looper time.
		playlist.folder = "missing";
		send(service, service.getPlayAction(), 0);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("ERROR Unable to play Clash Bell", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void downloadAndPlayHasTheManagerLoadTheListFirst() throws Exception {
		// This service has no list yet, so a PLAY must go through the playlist manager first.
		AudioService other = bind(AudioService.class, "audio.action.START", 0, null);
		Intent load = new Intent(PREFIX + "Audio127895.PlaylistManager.action.LOAD").setClassName(app, PREFIX + "Audio127895_PlaylistManager");
		Intent play = new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + "Audio127895.PlaylistManager.")
				.putExtra(PREFIX + "extra.TITLE", "Crowd Cheer")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		// Instead of playing, the service fires the PendingIntent it was given, which starts the
		// manager's LOAD, and it stays Stopped.
		other.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals(AudioService.State.Stopped, other.getState());

		// The manager hands the loaded list over from its worker thread.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
		worker.start();
		worker.join();
		// The idle runs what onPlaylistLoaded posted to the main looper, and the waiting PLAY then
		// takes the list and plays index 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, other.getPlaylist());
		assertEquals(AudioService.State.Playing, other.getState());
		assertEquals(2, playingIndex(other));
	}

	@Test
	public void aWaitingPlayTakesTheListEachManagerExpands() {
		// Every data source lasts 1000 ms, so expanded lists need no per-asset registration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String[] screens = {"Audio118362", "Audio118479", "Audio127882", "Audio127895", "Audio127608"};
		// Templates and managers line up by index with screens; Audio127608 takes its template
		// through setLastPlaylist instead of setCurrentPlaylist.
		List<Consumer<Playlist>> templates = Arrays.asList(Audio118362_PlaylistManager::setCurrentPlaylist,
				Audio118479_PlaylistManager::setCurrentPlaylist, Audio127882_PlaylistManager::setCurrentPlaylist,
				Audio127895_PlaylistManager::setCurrentPlaylist, Audio127608_PlaylistManager::setLastPlaylist);
		List<Consumer<Intent>> managers = Arrays.asList(Robolectric.buildService(Audio118362_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Audio118479_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Audio127882_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Audio127895_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Audio127608_PlaylistManager.class).create().get()::onHandleIntent);
		for (int i = 0; i < screens.length; i++) {
			Playlist.Builder builder = new Playlist.Builder(app);
			builder.ownerClassName = PREFIX + screens[i];
			// The template has no tracks; its id comes from the owner class name and ties the
			// waiting PLAY to the expanded list.
			builder.storageKey = screens[i] + "/playlist_" + i;
			Playlist template = builder.build();
			AudioService waiting = bind(AudioService.class, "audio.action.START", 0, null);
			waiting.onStartCommand(new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1)
					.putExtra(PREFIX + "extra.PLAYLIST_ID", template.id)
					.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, i, new Intent(PREFIX + screens[i]).setPackage(app.getPackageName()), 0)), 0, 1);
			templates.get(i).accept(template);
			Intent expand = new Intent(PREFIX + screens[i] + ".PlaylistManager.action.EXPAND");
			for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
				// Each array name is built from the part, for example "TRACK_TYPES" becomes
				// "types", which gives "Audio118362_track_types".
				expand.putExtra(PREFIX + "PlaylistManager.extra." + part + "_RES_ID", app.getResources().getIdentifier(
						screens[i] + "_track_" + part.replace("TRACK_", "").toLowerCase(), "array", app.getPackageName()));
			}
			// The manager handles EXPAND synchronously on the test thread, and the template is
			// cleared straight afterwards so the next screen starts fresh.
			managers.get(i).accept(expand);
			templates.get(i).accept(null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], AudioService.State.Playing, waiting.getState());
			assertEquals(screens[i], 1, playingIndex(waiting));
		}
	}
}
