/*
 * Robolectric tests of the Audio118362 soundboard screen, with the test acting as host. Before
 * each test, real SoundboardService and AudioCacheService instances are bound to the screen's bind
 * intents, AsyncTasks run inline and every sound lasts 500 ms. Each test starts the screen and
 * idles the main looper. It then drives rows, menus, context menus, permission answers and local
 * broadcasts. Intents the screen starts for the player reach it only through runPlayer, and
 * manager intents are run by calling onHandleIntent directly. The @After step clears the static
 * cache registration and the current playlist so that neither carries over between tests.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class Audio118362Test {
	/**
	 * Prefix of the manager's action and broadcast names; tests append suffixes such as
	 * "action.EXPAND" or "broadcast.ERROR".
	 */
	private static final String MANAGER = "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.";
	/**
	 * Prefix of SetRingtoneService's extra keys, e.g. RINGTONE + "AUDIO_FOLDER".
	 */
	private static final String RINGTONE = "com.tallarix.dancehallsoundeffects.SetRingtoneService.";
	/**
	 * Name of the file the manager saves the list to in the app's files directory.
	 */
	private static final String LIST_FILE = "Audio118362_playlist.json";
	/**
	 * Group ids of the row context-menu entries; contextAction picks an entry by group, not by
	 * item id.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;

	/**
	 * The binding registrations and the queues of started activities and services all live on this
	 * object's shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start() and reused so a test can pause, recreate or destroy that same screen.
	 */
	private ActivityController<Audio118362> controller;
	private SoundboardService player;
	private AudioCacheService cache;

	/** The host's part: the screen's two binds reach these services, and every sound plays 500 ms. */
	@Before
	public void hostTheServices() {
		// Every data source reports a 500 ms duration and no preparation delay, so idling 600 ms
		// always passes the end of a sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The background half of each AsyncTask runs at once on the calling thread, so one looper
		// idle completes a task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage starts mounted; the storage test unmounts it after the screen has started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = Robolectric.buildService(SoundboardService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The screen's bind intent must match this one, action and component, for the binding to
		// reach player.
		bind(new Intent("com.tallarix.dancehallsoundeffects.soundboard.action.START", null, app, SoundboardService.class), player);
		bind(new Intent(app, AudioCacheService.class), cache);
	}

	/** The cache map and the manager's hand-over slot are process statics: each test starts without them. */
	@After
	public void dropTheStatics() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		Audio118362_PlaylistManager.setCurrentPlaylist(null);
	}

	private void bind(Intent intent, Service service) {
		// onBind is called here directly; its binder is what the screen receives when it binds
		// with a matching intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private Audio118362 start() {
		// setup() runs create, start, resume and visible; the idle afterwards runs work posted
		// during those steps before anything is checked.
		controller = Robolectric.buildActivity(Audio118362.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		// Runs only messages that are due now; delayed completions need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next intent started for the given service, skipping the others. */
	private Intent started(Class<? extends Service> service) {
		// getNextStartedService removes each intent it returns, so intents for other services are
		// consumed and lost to later calls.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		// Null once the queue runs dry without a match.
		return null;
	}

	/** The host runs what the screen asked of the player. */
	private void runPlayer() {
		// Loops until no player intent is left, because onStartCommand is called here by hand; the
		// shadow application only records started services and delivers none of them.
		for (Intent intent; (intent = started(SoundboardService.class)) != null; ) {
			player.onStartCommand(intent, 0, 1);
		}
		// The idle runs whatever the commands posted, so the player's state is final before
		// assertions.
		idle();
	}

	private static View row(Audio118362 screen, int position) {
		// Read through the layout manager, so a position that has not been laid out gives null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	/** Long-press menu of a row: picks the entry of the group; false when the row offers none. */
	private static boolean contextAction(Audio118362 screen, int position, int group) {
		// A bare ContextMenuBuilder lets the row's menu be built without a long press or a dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// The result is the screen's own answer, true when it handled the item.
				return screen.onContextItemSelected(menu.getItem(i));
			}
		}
		// False when no entry has that group, e.g. the ringtone entry on a device without a phone.
		return false;
	}

	private static String sharedText(Audio118362 screen) {
		// Consumes the next started activity, so every share check must follow its own share
		// action.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void allowWriteSettings(boolean allowed) {
		// MODE_ERRORED makes the ringtone entries show the explanation dialog first, while
		// MODE_ALLOWED skips straight to the storage request.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void answerDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private void broadcast(Intent intent) {
		// Delivery is posted to the main looper, so the idle is what hands the broadcast to the
		// receivers. The added category means only filters that list CATEGORY_DEFAULT match.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	@Test
	public void opensWithItsTitleAndItsSoundsAndHandsThemToThePlayer() {
		Audio118362 screen = start();
		assertEquals("Air Horns", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		String[] titles = {"Air Horn", "Triple Horn", "Gun Finger"};
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		// The same three sounds reach the bound player, which plays them in manual mode.
		assertEquals(3, player.getPlaylist().size());
		assertEquals(Playlist.PlayMode.MANUAL, player.getPlaylist().type);
	}

	@Test
	public void aTapPlaysTheSoundAndTheRowAndNowPlayingFollowThePlayer() {
		Audio118362 screen = start();
		// A tap only queues a player intent; nothing plays until runPlayer delivers it.
		row(screen, 1).performClick();
		runPlayer();
		assertTrue(player.isPlaying());
		assertEquals("Triple Horn", player.getCurrentItem().title);
		// Only the row of the player's current item is activated.
		assertTrue(row(screen, 1).isActivated());
		assertFalse(row(screen, 0).isActivated());
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		// Share text names the sound that is playing.
		assertEquals("Listening to Triple Horn", sharedText(screen));

		// A soundboard stops after each sound while repeat is off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// idleFor runs the delayed completion that a plain idle would leave queued.
		assertTrue(player.isStopped());
		// Any other pause while playing stops the sound.
		row(screen, 0).performClick();
		runPlayer();
		// onPause sends the player a command, which again needs runPlayer to arrive.
		controller.pause();
		runPlayer();
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatFromTheMenuIsKeptInPreferencesAndSteersWhatPlaysNext() {
		Audio118362 screen = start();
		// One menu choice sets the player's repeat mode and, as the second half shows, the menu
		// state a later screen restores.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		row(screen, 2).performClick();
		runPlayer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// With repeat all, the end of the last row, index 2, wraps round to index 0, Air Horn.
		assertEquals("Air Horn", player.getCurrentItem().title);
		// The soundboard offers no shuffle: its menu items are not handled.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		// Full teardown and a fresh start, so the checked item is rebuilt by a new screen
		// instance.
		controller.pause().stop().destroy();
		Audio118362 again = start();
		Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
		// invalidateOptionsMenu followed by an idle rebuilds the toolbar menu before its checked
		// state is read.
		again.invalidateOptionsMenu();
		idle();
		assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesFromTheOptionsMenuAndTheContextMenu() {
		Audio118362 screen = start();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		// With nothing playing, the share text uses a general title instead of a sound's name.
		assertEquals("Listening to Dancehall Sound Effects", sharedText(screen));
		// A context-menu share names the long-pressed row, index 2, whether or not anything plays.
		assertTrue(contextAction(screen, 2, SHARE_GROUP));
		assertEquals("Listening to Gun Finger", sharedText(screen));
	}

	@Test
	public void ringtoneGoesThroughItsPermissionStepsToSetRingtoneService() {
		Audio118362 screen = start();
		// Write-settings is refused before the request, so the ringtone entry first shows the
		// explanation dialog.
		allowWriteSettings(false);
		assertTrue(contextAction(screen, 0, RINGTONE_GROUP));
		// The positive answer opens the system write-settings page for this package, started for a
		// result.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.tallarix.dancehallsoundeffects", settings.intent.getDataString());

		allowWriteSettings(true);
		// The mode is switched before the result arrives, as the system page would do; the screen
		// then asks for storage permission.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// Nothing shows a permission dialog under Robolectric, so the grant is recorded here and
		// the answer is passed in by hand.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		// The request reaches SetRingtoneService as a started intent carrying the item, its folder
		// and the ringtone type.
		Intent set = started(SetRingtoneService.class);
		assertEquals("air_horn.wav", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
		assertEquals("Audio118362/playlist_0", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

		// With both permissions held an alarm goes straight to the service.
		assertTrue(contextAction(screen, 2, ALARM_GROUP));
		// Nothing is asked this time; the service is started at once with TYPE_ALARM.
		assertEquals(RingtoneManager.TYPE_ALARM, started(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
	}

	@Test
	public void refusedPermissionsSetNothing() {
		Audio118362 screen = start();
		allowWriteSettings(false);
		assertTrue(contextAction(screen, 1, NOTIFICATION_GROUP));
		// The negative answer closes the dialog and starts no settings page.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		allowWriteSettings(true);
		// With write-settings allowed, the dialog is skipped and storage permission is requested
		// at once.
		assertTrue(contextAction(screen, 1, NOTIFICATION_GROUP));
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		// A denied answer starts no ringtone service.
		assertNull(started(SetRingtoneService.class));
	}

	@Test
	public void refusesWithoutExternalStorageAndWithoutTelephony() {
		// Granted before start, so the storage state is the only obstacle left.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio118362 screen = start();
		// Changed after start, so the screen must check storage when the action is chosen, not at
		// start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextAction(screen, 0, NOTIFICATION_GROUP));
		assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
		assertNull(started(SetRingtoneService.class));

		// With no phone radio the ringtone entry is left out, so contextAction finds nothing and
		// returns false.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextAction(screen, 0, RINGTONE_GROUP));
	}

	@Test
	public void upOpensTheStartScreen() {
		Audio118362 screen = start();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRotationKeepsTheSoundPlayingAndItsRow() {
		Audio118362 screen = start();
		row(screen, 2).performClick();
		runPlayer();
		// Turning the display alone recreates nothing; controller.recreate destroys the screen and
		// rebuilds it from saved state.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		idle();
		// The rebuilt screen sends its own player commands; delivering them does not interrupt the
		// sound.
		runPlayer();
		Audio118362 again = controller.get();
		assertTrue(player.isPlaying());
		// The new instance marks the playing row again.
		assertTrue(row(again, 2).isActivated());
	}

	@Test
	public void aPermissionAnswerAfterRecreationFindsNoSelectedSound() {
		Audio118362 screen = start();
		assertTrue(contextAction(screen, 0, ALARM_GROUP));
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The first screen asked for storage with row 0 selected; that selection does not survive
		// recreation.
		controller.recreate();
		idle();
		// The answer reaches the new instance, which has no selected sound, so it toasts and
		// starts nothing.
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());
		assertNull(started(SetRingtoneService.class));
		// A tap that lands on no row plays nothing.
		controller.get().onItemClick(RecyclerView.NO_POSITION);
		// NO_POSITION starts no player intent.
		assertNull(started(SoundboardService.class));
	}

	@Test
	public void theBoundCacheServiceSyncsTheScreensCacheEntries() throws IOException {
		// air_horn.wav has a real file and is marked downloaded; gun_finger.wav points at a file
		// never created and is pinned.
		File kept = new File(app.getFilesDir(), "air_horn.wav");
		assertTrue(kept.createNewFile());
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.setPath("air_horn.wav", kept.getPath());
		map.setStatus("air_horn.wav", CacheItem.Status.DOWNLOADED);
		map.setPath("gun_finger.wav", new File(app.getFilesDir(), "gone.wav").getPath());
		map.setPinned("gun_finger.wav", true);
		AudioCacheService.registerCache("audio_cache.dat", map);
		start();
		// After start, the entry whose file exists ends up pinned and the entry whose file is
		// missing loses its pin.
		assertTrue(cache.getCacheItem("air_horn.wav").pinned);
		assertFalse(cache.getCacheItem("gun_finger.wav").pinned);
	}

	@Test
	public void theManagerExpandsLoadsAndSavesTheListTheScreenShows() {
		Audio118362 screen = start();
		// The manager is built but never started; each intent is run by calling onHandleIntent, in
		// order.
		Audio118362_PlaylistManager manager = Robolectric.buildService(Audio118362_PlaylistManager.class).create().get();
		// No saved list: the screen has the manager expand one and save it.
		broadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
		// The screen answers NOT_LOADED by starting an EXPAND for the manager.
		Intent expand = started(Audio118362_PlaylistManager.class);
		assertEquals(MANAGER + "action.EXPAND", expand.getAction());
		manager.onHandleIntent(expand);
		idle();
		// The status is persisted and read back with readStatus.
		assertEquals(PlaylistStatus.SAVED, Audio118362_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(LIST_FILE).exists());
		Playlist expanded = Audio118362_PlaylistManager.getCurrentPlaylist();
		// The expanded list is the very object the player holds.
		assertSame(expanded, player.getPlaylist());
		assertEquals(3, expanded.size());

		// A load hands the saved list to the screen, which has it saved again.
		manager.onHandleIntent(Audio118362_PlaylistManager.createLoadIntent(app, LIST_FILE));
		// The idle delivers what the load handed to the screen.
		idle();
		Playlist loaded = Audio118362_PlaylistManager.getCurrentPlaylist();
		assertEquals("Gun Finger", loaded.getItem(2).title);
		assertSame(loaded, player.getPlaylist());
		// After a load the screen starts a SAVE for the manager.
		Intent save = started(Audio118362_PlaylistManager.class);
		assertEquals(MANAGER + "action.SAVE", save.getAction());
		manager.onHandleIntent(save);
		assertEquals(PlaylistStatus.SAVED, Audio118362_PlaylistManager.readStatus(app));
		// A tap afterwards plays from the loaded list.
		row(screen, 2).performClick();
		runPlayer();
		assertEquals("Gun Finger", player.getCurrentItem().title);
	}

	@Test
	public void aStaleListIsExpandedAgainAndACancelledLoadLoadsNothing() throws Exception {
		start();
		Audio118362_PlaylistManager manager = Robolectric.buildService(Audio118362_PlaylistManager.class).create().get();
		broadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"));
		manager.onHandleIntent(started(Audio118362_PlaylistManager.class));
		idle();

		// A list saved two days ago is stale for a load with the default age limit.
		Path file = app.getFileStreamPath(LIST_FILE).toPath();
		// The saved file is JSON with a timestamp in milliseconds; moving it two days back makes
		// the next load stale.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
		saved.put("timestamp", System.currentTimeMillis() - Duration.ofDays(2).toMillis());
		Files.write(file, saved.toString().getBytes("UTF-8"));
		manager.onHandleIntent(new Intent(MANAGER + "action.LOAD")
				.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", LIST_FILE));
		idle();
		// A stale load records STALE, and the screen answers with a new EXPAND.
		assertEquals(PlaylistStatus.STALE, Audio118362_PlaylistManager.readStatus(app));
		assertEquals(MANAGER + "action.EXPAND", started(Audio118362_PlaylistManager.class).getAction());

		// CANCEL goes through onStartCommand, and the load handled afterwards records
		// CANCELLED_LOADING instead of loading.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(Audio118362_PlaylistManager.createLoadIntent(app, LIST_FILE));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio118362_PlaylistManager.readStatus(app));
	}

	@Test
	public void aScreenOpenedWhileTheManagerIsBusyWaitsWithoutAList() {
		// EXPANDING is stored before start, so the screen waits: no adapter, and no list for the
		// player.
		app.getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		Audio118362 screen = start();
		assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
		assertNull(player.getPlaylist());
		// Sharing works without a list and falls back to the general text.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		assertEquals("Listening to Dancehall Sound Effects", sharedText(screen));
		// An ERROR broadcast carrying ERROR_EXPANDING still leaves the screen without an adapter.
		broadcast(new Intent(MANAGER + "broadcast.ERROR")
				.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
		assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
	}
}
