/*
 * Tests the second soundboard, Audio118479, opened the way a user reaches it: the start screen's
 * list entry is tapped and the intent that tap started launches the screen. setUp clears the
 * process-wide LocalBroadcastManager by reflection and maps every asset to one data source lasting
 * 1000 ms. runStartedServices delivers player commands and returns the last other started intent.
 * Manager intents run in a manager instance of their own. Rows are measured and laid out by hand
 * before use, and row menus are read from the list dialog a long press opens.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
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
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.PlaylistStatus;

/**
 * The soundboard Audio118479 as the app reaches it from the start screen. The test does the
 * host's part: it binds SoundboardService and AudioCacheService and runs the started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio118479Test {
	/**
	 * Package prefix for action, extra and preference names.
	 */
	private static final String P = "com.tallarix.dancehallsoundeffects.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio118479> controller;
	private Audio118479 screen;
	/**
	 * Real service; the screen reaches it only through the binding registered in setUp.
	 */
	private SoundboardService player;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a process singleton: drop the receivers of earlier tests.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The static field is set to null so the next getInstance builds a fresh manager.
		instance.set(null, null);
		// The background half of each AsyncTask runs inline, so one idle finishes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every asset opens as the one data source "asset", a second long.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Registering info for that single source gives every sound 1000 ms: 1500 ms ends one
		// sound, and 2 s passes its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = Robolectric.buildService(SoundboardService.class).create().get();
		// The action must equal the one in the screen's bind intent, or the binding does not reach
		// player.
		bindTo(new Intent(P + "soundboard.action.START", null, app, SoundboardService.class), player);
		bindTo(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
	}

	private void bindTo(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The start screen, then a tap on this screen's entry. */
	private void open() {
		// setupActivity takes the dashboard through its whole start, so its list has children to
		// tap.
		Activity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		((ViewGroup) dashboard.findViewById(R.id.dashboard_list)).getChildAt(1).performClick();
		// The dashboard's started intent, extras included, becomes this screen's launch intent.
		controller = Robolectric.buildActivity(Audio118479.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		// Delivers what the screen started during setup, player commands included.
		runStartedServices();
	}

	private static void idle() {
		// Runs only messages due now; delayed ones wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 480 by 800 size lets the list lay out its children, which the test window would
		// not do by itself.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Child index equals adapter position only while the list is scrolled to the top.
		return list.getChildAt(position);
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private void menu(int id) {
		// clickMenuItem passes the id to the screen's options-menu handling, and any player
		// commands are then delivered.
		shadowOf(screen).clickMenuItem(id);
		runStartedServices();
	}

	/** The host's part: the player's started intents reach it; the last other one is returned. */
	private Intent runStartedServices() {
		Intent other = null;
		// The loop's update clause idles after each intent, so intents started while handling one
		// are queued before the next read.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				// Only the last non-player intent is kept; earlier ones are dropped.
				other = intent;
			}
		}
		idle();
		return other;
	}

	private void play(int position) {
		row(position).performClick();
		runStartedServices();
	}

	/** Long-press on a row, then the entry with that label, if the menu offers it. */
	private boolean rowMenu(int position, int label) {
		// The long press opens a dialog that lists the row's menu entries.
		row(position).performLongClick();
		idle();
		// This is the framework AlertDialog; the permission prompts use the support one.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are matched by their shown label, so the label text, not the item id,
			// decides which entry is found.
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				idle();
				return true;
			}
		}
		// False when no entry has that label, e.g. the ringtone entry without a phone.
		return false;
	}

	private String sharedText() {
		// Consumes the next started activity, so each share check follows its own share action.
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void allowWriteSettings(int mode) {
		// Uses the string op name; MODE_ERRORED refuses write-settings and MODE_ALLOWED grants it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Runs one manager intent in a manager of its own, as the host would. */
	private Audio118479_PlaylistManager runManager(Intent intent) {
		// Built with the intent but driven by a direct onHandleIntent call; the idle then runs
		// what the handling posted.
		Audio118479_PlaylistManager manager = Robolectric.buildService(Audio118479_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		idle();
		return manager;
	}

	private Intent nextManagerIntent() {
		Intent intent = runStartedServices();
		// Requires the last non-player intent to exist and to be for the manager.
		assertEquals(Audio118479_PlaylistManager.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensFromTheStartScreenWithItsTitleAndSounds() {
		open();
		assertEquals("Sirens and Whistles", screen.getSupportActionBar().getTitle());
		assertEquals("Siren", title(0));
		assertEquals("Whistle", title(1));
		// The list handed to the player uses the screen's class name as its id.
		assertEquals(Audio118479.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void upOpensTheStartScreen() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTapOnARowPlaysThatSoundOnceAndTheRowFollows() {
		open();
		play(1);
		assertTrue(player.isPlaying());
		assertEquals("Whistle", player.getCurrentItem().title);
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		// Two seconds pass the 1000 ms sound, after which the player stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(player.isStopped());
	}

	@Test
	public void aTurnKeepsTheSoundPlayingAndItsRow() {
		open();
		play(1);
		// "+land" changes the qualifiers, so the recreated screen loads landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		// The rebuilt screen's commands go to the same player, which keeps its current item.
		runStartedServices();
		assertEquals("Whistle", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		assertTrue(row(1).isActivated());
	}

	@Test
	public void repeatFromTheMenuIsKeptAndPlaysOnShuffleStaysFixed() {
		open();
		menu(R.id.repeat_mode_all);
		// The repeat choice is stored as the enum name under REPEAT_MODE in the SoundBoardActivity
		// preferences.
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		menu(R.id.shuffle_mode_on);
		// Shuffle stays sequential whatever the menu asks.
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		play(0);
		// At 1500 ms Siren's 1000 ms has ended, and with repeat all the next row, Whistle, plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Whistle", player.getCurrentItem().title);

		controller.pause().stop().destroy();
		// The player's list is cleared, so the reopened screen must hand over a new one; that
		// list's repeat mode then comes from the stored choice.
		player.setPlaylist(null);
		open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		// The reopened screen's menu shows the stored choice checked.
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesFromTheOptionsMenuAndTheRowMenu() {
		open();
		menu(R.id.share);
		// With nothing playing, the share text uses a general title.
		assertEquals("Listening to Dancehall Sound Effects", sharedText());
		assertTrue(rowMenu(1, R.string.audio_context_menu_share));
		// A row-menu share names that row's sound.
		assertEquals("Listening to Whistle", sharedText());
		play(0);
		menu(R.id.share);
		// Once Siren plays, the options-menu share names it.
		assertEquals("Listening to Siren", sharedText());
	}

	@Test
	public void setsARingtoneThroughItsPermissionSteps() {
		// Write-settings is refused before open, so the ringtone entry leads to the explanation
		// dialog.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		assertTrue(rowMenu(1, R.string.audio_context_menu_ringtone));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings page is opened for this app's own package.
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The mode is switched before the result arrives; the screen then requests storage
		// permission.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The only non-player intent started is for SetRingtoneService.
		Intent set = runStartedServices();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		assertEquals("Audio118479/playlist_1", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		// The service is run by hand on that intent, after which a default ringtone URI is set.
		Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
		idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusesWithoutPermissionStorageOrPhone() {
		// Write-settings is allowed, so the alarm entry asks for storage straight away.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		open();
		assertTrue(rowMenu(0, R.string.audio_context_menu_alarm_sound));
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// After a denial no service is started.
		assertNull(runStartedServices());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Permission is held now, so unmounted storage is the only reason to refuse.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
		// The toast is built from a format string with the sound type filled in.
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(runStartedServices());

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone radio the ringtone entry is absent, so rowMenu returns false.
		assertFalse(rowMenu(0, R.string.audio_context_menu_ringtone));
	}

	@Test
	public void aSelectionWithoutItsItemIsRefused() {
		open();
		// A menu item no long press produced: the screen has no selected sound, toasts an error
		// and starts nothing.
		RoboMenuItem gone = new RoboMenuItem(5);
		gone.setGroupId(4);
		screen.onContextItemSelected(gone);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theCacheSyncKeepsDownloadedFilesThatExist() throws Exception {
		// siren.wav has a real temporary file; whistle.wav points at gone.wav, which is never
		// created.
		File kept = File.createTempFile("siren", ".wav");
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		map.setPath("siren.wav", kept.getPath());
		map.setStatus("siren.wav", CacheItem.Status.DOWNLOADED);
		map.setPath("whistle.wav", new File(kept.getParent(), "gone.wav").getPath());
		map.setStatus("whistle.wav", CacheItem.Status.DOWNLOADED);
		AudioCacheService.registerCache("audio_cache.dat", map);
		open();
		// The entry whose file exists stays cached; the one whose file is missing drops to NONE.
		assertTrue(map.isCached("siren.wav"));
		assertEquals(CacheItem.Status.NONE, map.getStatus("whistle.wav"));
		// Cleaned up inline because this class has no @After.
		AudioCacheService.registerCache("audio_cache.dat", null);
		kept.delete();
	}

	@Test
	public void theManagerExpandsSavesAndLoadsTheScreensList() {
		open();
		// No saved file yet: the screen answers NOT_LOADED with EXPAND from its arrays.
		runManager(Audio118479_PlaylistManager.buildLoadIntent(screen, "Audio118479_playlist.json"));
		// A load before any save records NOT_FOUND, and the screen answers it with an EXPAND.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio118479_PlaylistManager.loadStatus(screen));
		// nextManagerIntent fetches that EXPAND; running it builds and saves the list.
		runManager(nextManagerIntent());
		assertEquals(PlaylistStatus.SAVED, Audio118479_PlaylistManager.loadStatus(screen));
		assertEquals("Whistle", title(1));

		runManager(Audio118479_PlaylistManager.buildLoadIntent(screen, "Audio118479_playlist.json"));
		// Loading the file just saved records FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio118479_PlaylistManager.loadStatus(screen));
		// The loaded list is the screen's and the service's, and the screen saves it back.
		assertEquals(player.getPlaylist(), Audio118479_PlaylistManager.getCurrentPlaylist());
		assertEquals("Siren", title(0));
		// After the load the screen starts a SAVE.
		assertTrue(nextManagerIntent().getAction().endsWith("action.SAVE"));
	}

	@Test
	public void theManagerReportsACancelAndAMissingPlaylist() {
		open();
		Intent load = Audio118479_PlaylistManager.buildLoadIntent(screen, "Audio118479_playlist.json");
		Audio118479_PlaylistManager manager = Robolectric.buildService(Audio118479_PlaylistManager.class, load).create().get();
		// CANCEL arrives through onStartCommand before the load is handled, so the load records
		// CANCELLED_LOADING.
		manager.onStartCommand(new Intent(Audio118479_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio118479_PlaylistManager.loadStatus(screen));

		// With no current list, the SAVE below fails with ERROR_SAVING.
		Audio118479_PlaylistManager.setCurrentPlaylist(null);
		runManager(new Intent(Audio118479_PlaylistManager.getPrefix() + "action.SAVE")
				.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio118479_playlist.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio118479_PlaylistManager.loadStatus(screen));
		// An EXPAND with no extras fails with ERROR_EXPANDING.
		runManager(new Intent(Audio118479_PlaylistManager.getPrefix() + "action.EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio118479_PlaylistManager.loadStatus(screen));
		// The screen keeps the rows it already showed after both failures.
		assertEquals("Siren", title(0));
	}
}
