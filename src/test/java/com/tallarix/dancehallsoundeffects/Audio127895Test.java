/*
 * Drives the Audio127895 sound screen end to end under Robolectric, from the start screen through
 * playback, menus, ringtone permission steps, track info, the playlist manager and the cache.
 * setUp binds one real AudioService and an AudioCacheService to the application, so every screen
 * the tests open talks to the same player instance. Started services are not run by Robolectric,
 * so runStartedServices plays the host: it delivers the player's intents by hand and hands other
 * intents back to the test. Most tests call open first, which sets controller and screen, and
 * later helpers rely on both being set.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class Audio127895Test {
	private static final String P = "com.tallarix.dancehallsoundeffects.";
	private static final String MANAGER = P + "Audio127895.PlaylistManager.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio127895> controller;
	private Audio127895 screen;
	private AudioService player;

	@Before
	public void setUp() {
		// Queued AsyncTask work runs inline on the calling thread, so list loading and similar
		// background steps are finished by the time the next line runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every asset opens as the one data source "asset", a minute long.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Duration is 60000 ms with no preparation delay, which is why a playing track shows a
		// total of "1:00".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The ringtone paths refuse to save without mounted storage; one test switches this to
		// unmounted to check that refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = Robolectric.buildService(AudioService.class).create().get();
		// The screen binds with this exact intent, so it gets the binder of this player instance
		// and the tests can inspect player directly.
		bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
		bindTo(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
	}

	@After
	public void tearDown() {
		// Both registrations are static and outlive a test, so they are cleared here to keep one
		// test's cache or playlist from leaking into the next.
		AudioCacheService.registerCache("audio_cache.dat", null);
		Audio127895_PlaylistManager.setCurrentPlaylist(null);
	}

	private void bindTo(Intent intent, Service service) {
		// When the app later binds with an intent equal to this one, Robolectric connects it to
		// this component and to the binder the service returned.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The start screen, then a tap on the screen's entry. */
	private void open() {
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		((ViewGroup) dashboard.findViewById(R.id.dashboard_list)).getChildAt(4).performClick();
		// Building from the intent the dashboard started gives the screen the same extras a real
		// tap would pass.
		controller = Robolectric.buildActivity(Audio127895.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		idle();
		screen = controller.get();
		// The screen starts the player during setup, so those intents are delivered before any
		// assertion reads the player.
		runStartedServices();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// Position is the child index among the rows currently laid out, not an adapter position;
		// the tests only use the first three.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	private Intent menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		return runStartedServices();
	}

	/** The host's part: the player's started intents reach it; the last other one is returned. */
	private Intent runStartedServices() {
		// Drains the started-service queue: only AudioService intents go to the player's
		// onStartCommand, always with start id 1, while any other intent is kept and only the last
		// one is returned, or null when there was none.
		Intent intent;
		Intent other = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				other = intent;
			}
			// Idling after each intent lets main-looper callbacks from the player reach the screen
			// before the next intent is handled.
			idle();
		}
		return other;
	}

	/** Long-press on a row; the labels of its context menu. */
	private ListView rowMenu(int position) {
		row(position).performLongClick();
		idle();
		// Row menus are framework AlertDialogs, unlike the appcompat prompt read in answerPrompt,
		// so the cast differs there.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Long-press on a row, then the menu entry with that label. */
	private void rowMenu(int position, int label) {
		ListView items = rowMenu(position);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Titles are matched against the resource string, so an entry hidden by the screen
			// ends the search without a click and raises the error below.
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + screen.getString(label));
	}

	/**
	 * Checks the player, the title label and the play/pause swap together, and requires that
	 * exactly the row at position is activated among the first three.
	 */
	private void assertPlaying(String title, int position) {
		assertTrue(player.isPlaying());
		assertEquals(title, player.getCurrentItem().title);
		assertEquals(title, shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		for (int i = 0; i < 3; i++) {
			assertEquals(i == position, row(i).isActivated());
		}
	}

	private SharedPreferences modes() {
		// Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE as
		// enum-style names.
		return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensFromTheStartScreenWithItsTitleAndSounds() {
		open();
		assertEquals("Sound Clash", screen.getSupportActionBar().getTitle());
		assertEquals("Clash Bell", text(row(0), R.id.row_title));
		assertEquals("Rewind", text(row(1), R.id.row_title));
		assertEquals("Crowd Cheer", text(row(2), R.id.row_title));
		assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
		// The player's playlist id is the screen's class name, which ties the playlist to this
		// screen.
		assertEquals(Audio127895.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void aTapOnARowPlaysItAndTheScreenFollows() {
		open();
		row(1).performClick();
		runStartedServices();
		assertPlaying("Rewind", 1);
		assertEquals("1:00", shown(R.id.time_total));
	}

	@Test
	public void transportControlsDriveThePlayer() {
		open();
		click(R.id.play);
		assertPlaying("Clash Bell", 0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser is true, so the screen seeks the player; 30000 ms shows as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", shown(R.id.time_current));
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertPlaying("Rewind", 1);
		click(R.id.prev);
		assertPlaying("Clash Bell", 0);
		// Stop lives in the options menu rather than on a button, so it goes through menu().
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleFromTheMenuAreKeptAndSteerWhatPlaysNext() {
		open();
		// A tap on the shuffle indicator turns shuffle on with a toast and stores SHUFFLE; the
		// menu then turns it back to SEQUENTIAL.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		// Row 2 is the last of three, so with ALL_TRACKS the next button wraps to row 0.
		row(2).performClick();
		click(R.id.next);
		assertPlaying("Clash Bell", 0);

		controller.pause().stop().destroy();
		// Clearing the player's playlist forces the reopened screen to rebuild it, so the repeat
		// mode seen afterwards must come from the stored preference.
		player.setPlaylist(null);
		open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesFromTheOptionsMenuAndTheRowMenu() {
		open();
		// With nothing playing, share text names the app; once row 1 plays, the options share
		// names the current track instead.
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Dancehall Sound Effects", shared.getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Crowd Cheer", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(1).performClick();
		runStartedServices();
		menu(R.id.share);
		assertEquals("Listening to Rewind", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED makes the screen
		// ask before it can set a sound.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The screen's own prompt (an appcompat dialog): its message, then a tap on a button. */
	private String answerPrompt(int button) {
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
		prompt.getButton(button).performClick();
		idle();
		return message;
	}

	@Test
	public void setsARingtoneThroughItsPermissionSteps() {
		// Steps traced here: the write-settings op is refused, so a prompt appears; accepting
		// opens the system write-settings page for this package; a returned result with the op now
		// allowed leads to a storage permission request with code 1; granting it starts
		// SetRingtoneService for the chosen row.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		rowMenu(1, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.write_settings_permission_request), answerPrompt(DialogInterface.BUTTON_POSITIVE));
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.tallarix.dancehallsoundeffects", settings.getDataString());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = runStartedServices();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Rewind", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		// The folder extra pairs the screen's class name with a playlist folder name.
		assertEquals("Audio127895/playlist_3", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void refusesARingtoneWhenAStepIsRefused() {
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		// Declining the prompt opens no settings page and goes no further.
		answerPrompt(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		// The alarm-sound path answers on request code 3; a denied grant starts no service.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(runStartedServices());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Permission is granted but storage is unmounted, so the screen only toasts and starts
		// nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
		assertNull(runStartedServices());

		// On a device with no phone type the ringtone entry is left out of the row menu.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ListView items = rowMenu(0);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			assertFalse(((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_ringtone)));
		}
	}

	@Test
	public void trackInfoFillsTheInfoDialogFromTheTags() {
		// Tags are attached to the shared "asset" source; no year is added, so the year line must
		// be hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stone Love");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clash Tapes");
		open();
		rowMenu(2, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
		assertEquals("Crowd Cheer", text(info, R.id.title_text));
		assertEquals("Stone Love", text(info, R.id.artist_text));
		assertEquals("Clash Tapes", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		// The description is not among the added tags, so it comes from the playlist's own data
		// for the row.
		assertEquals("The crowd goes wild", text(info, R.id.description_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs a manager intent, as the host would. */
	private void runManager(Intent intent) {
		// onHandleIntent is called directly so the manager's work runs on the test thread instead
		// of a worker thread.
		Audio127895_PlaylistManager manager = Robolectric.buildService(Audio127895_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		idle();
	}

	private PlaylistStatus managerStatus() {
		return Audio127895_PlaylistManager.readStatus(screen);
	}

	@Test
	public void theManagerLoadsExpandsSavesAndCancelsForTheScreen() throws Exception {
		open();
		// The LOAD the screen hands the player for download-and-play; a missing file is expanded.
		Intent load = Audio127895_PlaylistManager.createLoadIntent(screen, "Audio127895_playlist.json");
		runManager(load);
		assertEquals(PlaylistStatus.NOT_FOUND, managerStatus());
		Intent expand = runStartedServices();
		assertEquals(MANAGER + "EXPAND", expand.getAction());
		runManager(expand);
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertSame(Audio127895_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		assertEquals("Crowd Cheer", text(row(2), R.id.row_title));
		assertTrue(app.getFileStreamPath("Audio127895_playlist.json").exists());

		// With the file present, LOAD reports FRESH, keeps the three items and starts a SAVE.
		runManager(load);
		assertEquals(PlaylistStatus.FRESH, managerStatus());
		assertEquals(3, player.getPlaylist().size());
		Intent save = runStartedServices();
		assertEquals(MANAGER + "SAVE", save.getAction());
		runManager(save);
		assertEquals(PlaylistStatus.SAVED, managerStatus());

		// The 5 ms sleep makes the saved file older than the 1 ms maximum age given next, so LOAD
		// reports STALE and expands again.
		Thread.sleep(5);
		runManager(new Intent(load).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, managerStatus());
		assertEquals(MANAGER + "EXPAND", runStartedServices().getAction());

		Audio127895_PlaylistManager manager = Robolectric.buildService(Audio127895_PlaylistManager.class).create().get();
		// CANCEL arrives through onStartCommand before the LOAD is handled, so the LOAD ends as
		// CANCELLED_LOADING.
		manager.onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, managerStatus());
	}

	@Test
	public void theCacheSyncPinsADownloadedSoundOnceTheCacheIsBound() throws Exception {
		File file = File.createTempFile("clash_bell", ".wav");
		// A cache holding one DOWNLOADED entry is registered before open, so it is already there
		// when the screen binds the cache service.
		AudioCacheMap cache = new AudioCacheMap(1024, null);
		cache.setPath("clash_bell.wav", file.getPath());
		cache.setStatus("clash_bell.wav", CacheItem.Status.DOWNLOADED);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		open();
		assertTrue(cache.isCached("clash_bell.wav"));
	}

	@Test
	public void upOpensTheStartScreen() {
		open();
		// The up button starts the dashboard and finishes this screen.
		menu(android.R.id.home);
		assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void keepsItsStateAcrossRecreation() {
		open();
		row(1).performClick();
		runStartedServices();
		rowMenu(1, R.string.audio_context_menu_track_info);
		// Recreation must keep the playing row and the open info dialog for that row.
		controller.recreate();
		idle();
		screen = controller.get();
		assertPlaying("Rewind", 1);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
		assertEquals("Rewind", text(info, R.id.title_text));
		assertEquals("Pull up and come again", text(info, R.id.description_text));
	}

	@Test
	public void aTrackInfoWaitRestoredWhileTheListLoadsShowsTheItem() {
		open();
		// From here queued AsyncTasks are dropped, so a list load started by the recreated screen
		// never finishes.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		rowMenu(1, R.string.audio_context_menu_track_info);
		// The LOADING status makes the recreated screen treat the list as still loading when it
		// restores the info dialog.
		app.getSharedPreferences(P + "Audio127895.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "LOADING").commit();
		controller.recreate();
		screen = controller.get();
		// Android restores the wait dialog (3) through onPrepareDialog; Robolectric's recreate does not.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		idle();
		assertEquals("Rewind", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView(), R.id.title_text));
	}

	@Test
	public void withNoPlaylistTheControlsSaySo() {
		// With the manager's status already LOADING, the screen opens without a playlist.
		app.getSharedPreferences(P + "Audio127895.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "LOADING").commit();
		open();
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		assertFalse(player.isPlaying());
	}

	@Test
	public void anEmptySelectionIsRefused() {
		open();
		// NO_POSITION starts no player intent, so the player stays stopped.
		screen.onItemClick(RecyclerView.NO_POSITION);
		assertNull(runStartedServices());
		assertTrue(player.isStopped());
		// This context item's ids don't lead to a selected row, so the screen toasts an error and
		// starts no activity.
		RoboMenuItem gone = new RoboMenuItem(5);
		gone.setGroupId(4);
		screen.onContextItemSelected(gone);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
