/*
 * Robolectric tests of the Audio127608 screen, opened the way a user reaches it: from the
 * dashboard's third list entry. setUp binds one AudioService and one AudioCacheService instance as
 * the answers to the screen's binds. It makes every asset resolve to a single one-minute data
 * source and runs AsyncTask work inline. runStartedServices plays the host: it feeds the player's
 * started intents to the bound player and hands back the last other intent, such as a manager or
 * ringtone intent. The click and menu helpers always drain those intents and the main looper
 * afterwards, so each assertion sees the settled state.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class Audio127608Test {
	/**
	 * Prefix for the action names, preference file names and extra keys that the app builds on its
	 * package name.
	 */
	private static final String P = "com.tallarix.dancehallsoundeffects.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio127608> controller;
	private Audio127608 screen;
	/**
	 * The single player instance whose binder answers every bind of the START intent, so tests
	 * read its state directly instead of through the screen.
	 */
	private AudioService player;

	@Before
	public void setUp() {
		// AsyncTask background work now runs on the calling thread, so metadata and status lookups
		// finish before the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every asset opens as the one data source "asset", a minute long.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, which is why a
		// playing row shows "1:00" in total and a seek to 30000 shows "0:30".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Storage starts mounted so the ringtone steps get past the storage check; the refusal
		// test unmounts it later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is only created, not started; its start commands are delivered by
		// runStartedServices.
		player = Robolectric.buildService(AudioService.class).create().get();
		// The screen's bind receives this player's binder only when its intent matches this one,
		// so the action and class must stay in step with the screen's bind call.
		bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
		bindTo(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
	}

	private void bindTo(Intent intent, Service service) {
		// Registers what service.onBind returns, under the intent's own component name, as the
		// binder that bindService hands to the screen.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The start screen, then a tap on the screen's entry. */
	private void open() {
		// setupActivity runs the dashboard through resume; the click on its third child is what
		// starts Audio127608.
		DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
		((ViewGroup) dashboard.findViewById(R.id.dashboard_list)).getChildAt(2).performClick();
		// Building the screen from the intent the dashboard started gives it the same action and
		// extras a real launch would.
		controller = Robolectric.buildActivity(Audio127608.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		// Idling lets posted service connections and list updates run before the screen is read.
		idle();
		screen = controller.get();
		// Drains the intents the screen sent while starting, including the one that hands its
		// playlist to the player, whose id the first test checks.
		runStartedServices();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// Uses the child index, which equals the adapter position only while no row is scrolled
		// off; the screen has two rows.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	private Intent menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		// Returns the last non-player intent, which is how the manager test catches the EXPAND
		// intent sent by refresh.
		return runStartedServices();
	}

	/** The host's part: the player's started intents reach it; the last other one is returned. */
	private Intent runStartedServices() {
		Intent intent;
		Intent other = null;
		// Loops until the queue is empty, so any intents started while an earlier one is handled
		// are run in the same pass; the start id is always 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				// Only the last such intent is kept; any earlier ones in the same pass are
				// dropped.
				other = intent;
			}
			// Idling after each intent lets the player's callbacks reach the screen before the
			// next intent is handled.
			idle();
		}
		return other;
	}

	/** Long-press on a row: the position of the entry with that label in the menu that opens, or -1. */
	private int rowMenuEntry(int position, int label) {
		// The long press opens the row's menu as a framework AlertDialog whose list holds
		// MenuItems.
		row(position).performLongClick();
		idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Matches each item's title against the label's string and returns the first match; -1
			// lets the refusal test show that an entry is absent.
			if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(screen.getString(label))) {
				return i;
			}
		}
		return -1;
	}

	private void rowMenu(int position, int label) {
		int entry = rowMenuEntry(position, label);
		// Clicks the entry in the dialog that the long press just opened, then idles so the chosen
		// action runs.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		idle();
	}

	/**
	 * Checks the player, the now-playing title, the play and pause buttons and the row highlight
	 * together.
	 */
	private void assertPlaying(String title, int position) {
		assertTrue(player.isPlaying());
		assertEquals(title, player.getCurrentItem().title);
		assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(row(position).isActivated());
		// 1 - position is the other row only because the screen has exactly two; position 0 checks
		// row 1 and position 1 checks row 0.
		assertFalse(row(1 - position).isActivated());
	}

	private SharedPreferences modes() {
		// The preference file where the repeat and shuffle modes are kept, under REPEAT_MODE and
		// PLAYLIST_MODE.
		return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensFromTheStartScreenWithItsTitleAndSounds() {
		open();
		assertEquals("Riddim Player", screen.getSupportActionBar().getTitle());
		assertEquals("Riddim Intro", text(row(0), R.id.row_title));
		assertEquals("Riddim Drop", text(row(1), R.id.row_title));
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
		// The playlist the screen hands to the player carries the screen's class name as its id.
		assertEquals(Audio127608.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void aTapOnARowPlaysItAndTheScreenFollows() {
		open();
		row(1).performClick();
		runStartedServices();
		assertPlaying("Riddim Drop", 1);
		assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void transportControlsDriveThePlayer() {
		open();
		click(R.id.play);
		assertPlaying("Riddim Intro", 0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser is true, the case in which the listener seeks the player; the player's position
		// then reads 30000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle();
		assertEquals(30000, player.getCurrentPosition());
		assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertPlaying("Riddim Drop", 1);
		click(R.id.prev);
		assertPlaying("Riddim Intro", 0);
		// Stop is an options-menu item, not a button, so it goes through menu().
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleFromTheMenuAreKeptAndSteerWhatPlaysNext() {
		open();
		// The indicator turns shuffle on from its default and saves SHUFFLE at once.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		// With sequential order and ALL_TRACKS, next from the last row (1) wraps to row 0.
		row(1).performClick();
		click(R.id.next);
		assertPlaying("Riddim Intro", 0);

		// A new screen on a player without a list: the list it hands over carries the kept mode.
		controller.pause().stop().destroy();
		// Clearing the player's list makes the new screen hand over its own list, which is built
		// with the kept repeat mode.
		player.setPlaylist(null);
		open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesFromTheOptionsMenuAndTheRowMenu() {
		open();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Dancehall Sound Effects", shared.getStringExtra(Intent.EXTRA_TEXT));
		// The row menu shares the row's title; the options menu shares the app name until
		// something plays, then the current title.
		rowMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Riddim Drop", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(0).performClick();
		runStartedServices();
		menu(R.id.share);
		assertEquals("Listening to Riddim Intro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private void allowWriteSettings(int mode) {
		// Sets the write-settings app-op for this app: MODE_ERRORED leads the screen to ask for
		// the permission, MODE_ALLOWED lets it go on to the storage request.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The screen's own prompt (an appcompat dialog): its message, then a tap on a button. */
	private String answerPrompt(int button) {
		// The screen's prompts are appcompat dialogs, unlike the framework dialog that
		// rowMenuEntry reads.
		android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
		prompt.getButton(button).performClick();
		idle();
		return message;
	}

	@Test
	public void setsARingtoneThroughItsPermissionSteps() {
		// Write-settings is refused at first, so the first step is the screen's prompt.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		rowMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.write_settings_permission_request), answerPrompt(DialogInterface.BUTTON_POSITIVE));
		// A positive answer opens the system's write-settings page for this package.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.tallarix.dancehallsoundeffects", settings.getDataString());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The page's result, now allowed, makes the screen ask for storage with request code 1 for
		// the ringtone.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The shadow does not answer permission requests, so the grant is set first and the result
		// is delivered by hand.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The last non-player intent is the one sent to SetRingtoneService, carrying the item,
		// folder and ringtone type.
		Intent set = runStartedServices();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Riddim Intro", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio127608/playlist_4", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void refusesARingtoneWhenAStepIsRefused() {
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		rowMenu(1, R.string.audio_context_menu_alarm_sound);
		// A negative answer starts no settings page.
		answerPrompt(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivity());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		rowMenu(1, R.string.audio_context_menu_alarm_sound);
		// A denied storage request (code 3 here, for the alarm sound) starts no service.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(runStartedServices());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage unmounted, the notification sound is refused with a toast before any
		// service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		rowMenu(1, R.string.audio_context_menu_notification_sound);
		assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
		assertNull(runStartedServices());

		// A device with no phone type gets no ringtone entry in the row menu.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, rowMenuEntry(1, R.string.audio_context_menu_ringtone));
	}

	@Test
	public void trackInfoFillsTheInfoDialogFromTheTags() {
		// Metadata is keyed by the shared "asset" data source, so every asset reports these tags;
		// no album is set, so its field is hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "King Tubby");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1976");
		open();
		rowMenu(0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
		assertEquals("Riddim Intro", text(info, R.id.title_text));
		assertEquals("King Tubby", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("1976", text(info, R.id.year_text));
		// The description comes from the item, not from the tags.
		assertEquals("A short riddim opener", text(info, R.id.description_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** What the row menu's track info does for an item: dialog 3, whose lookup ends in dialog 2 (then closed). */
	private View trackInfo(AudioItem item) {
		// Sets the item the dialog is about before showDialog(3) builds it.
		screen.pendingTrackInfoItem = item;
		screen.showDialog(3);
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Cancelling closes the dialog; removing dialog 2 makes the next showDialog build and fill
		// it again instead of reusing the old one.
		info.cancel();
		// The host prepares a managed dialog only when it creates it (a device does on every showDialog).
		screen.removeDialog(2);
		return info.findViewById(R.id.scrollview).getRootView();
	}

	@Test
	public void aStreamsStatusPageFillsTheStreamBlockAndAnUnusablePageIsNotAskedAgain() throws Exception {
		// An array so the handler serves whatever body the test sets later; the expected text
		// below shows where each field lands: 12 listeners, 9 unique, peak 40, maximum 100, 128
		// kbps and the song title last.
		String[] page = {"<body>12,1,40,100,9,128,Sister Nancy - Bam Bam</body>"};
		AtomicInteger asked = new AtomicInteger();
		// Port 0 takes a free port, which is read back when the stream address is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Counts the requests that reach the status page, to show below that an unusable page
			// is not asked again.
			asked.incrementAndGet();
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			open();
			// The stream lives on the local server; the status page that the screen fetches is
			// served at /7.html on the same host.
			AudioItem stream = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
					"Riddim Radio", "Live all day", AudioItem.TrackType.STREAM);
			View info = trackInfo(stream);
			assertEquals("Riddim Radio\n\nSister Nancy - Bam Bam", text(info, R.id.title_text));
			assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
					text(info, R.id.shoutcast_text));

			// A page that is not a status page: the screen records the uri in lastBadHtml and
			// falls back to the item's title and description.
			page[0] = "<html><body>Not a status page</body></html>";
			info = trackInfo(stream);
			assertEquals(stream.uri, screen.lastBadHtml);
			assertEquals("Riddim Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Live all day", text(info, R.id.description_text));
			trackInfo(stream);
			// The third lookup for the same uri never reaches the server, so the count stays at 2.
			assertEquals(2, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anAssetThatWontOpenShowsOnlyItsTitle() {
		open();
		// An asset name the screen cannot open: the tag fields are hidden, while the title and
		// description still come from the item.
		View info = trackInfo(new AudioItem("riddim_outro.wav", "Riddim Outro", "Not shipped", AudioItem.TrackType.ASSET));
		assertEquals("Riddim Outro", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("Not shipped", text(info, R.id.description_text));
	}

	@Test
	public void theCacheSyncBringsTheCacheInLineWithThePlayer() throws Exception {
		open();
		row(1).performClick();
		runStartedServices();
		// Stopping the screen lets the restart below run the cache sync again.
		controller.pause().stop();
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		File copy = new File(app.getCacheDir(), "riddim_intro.wav");
		assertTrue(copy.createNewFile());
		cache.setPath("riddim_intro.wav", copy.getPath());
		cache.setPinned("riddim_intro.wav", true);
		// Marks the intro as cached, pinned and PLAYING while the player is actually on the drop.
		cache.setStatus("riddim_intro.wav", CacheItem.Status.PLAYING);
		// After the restart the sync has left the intro cached but STOPPED, and set the drop,
		// which the player holds, to PLAYING.
		controller.restart().resume();
		idle();
		assertTrue(cache.isCached("riddim_intro.wav"));
		assertEquals(CacheItem.Status.STOPPED, cache.getStatus("riddim_intro.wav"));
		assertEquals(CacheItem.Status.PLAYING, cache.getStatus("riddim_drop.wav"));
		// Once the cached file is gone, the next sync no longer counts the intro as cached.
		assertTrue(copy.delete());
		controller.pause().stop().restart().resume();
		idle();
		assertFalse(cache.isCached("riddim_intro.wav"));
	}

	/** Runs a manager intent the screen started, as the host would. */
	private void runManager(Intent intent) {
		Audio127608_PlaylistManager manager = Robolectric.buildService(Audio127608_PlaylistManager.class, intent).create().get();
		// onHandleIntent is called directly, so the work and the status write are finished before
		// the test reads them.
		manager.onHandleIntent(intent);
		idle();
	}

	private PlaylistStatus managerStatus() {
		// Reads back the status the manager stored, through the screen's context.
		return Audio127608_PlaylistManager.readStatus(screen);
	}

	@Test
	public void theManagerExpandsSavesLoadsAndCancelsAsTheScreenAsks() throws Exception {
		open();
		Intent expand = menu(R.id.refresh);
		assertEquals(P + "Audio127608.PlaylistManager.action.EXPAND", expand.getAction());
		runManager(expand);
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertEquals(2, player.getPlaylist().size());
		assertEquals("Riddim Drop", text(row(1), R.id.row_title));
		File saved = app.getFileStreamPath("Audio127608_playlist.json");
		assertTrue(saved.exists());

		// Loading the file just saved gives FRESH and makes the screen send a SAVE, which
		// runStartedServices returns.
		Intent load = Audio127608_PlaylistManager.createLoadIntent(screen, "Audio127608_playlist.json");
		runManager(load);
		assertEquals(PlaylistStatus.FRESH, managerStatus());
		assertEquals(Audio127608.class.getName(), Audio127608_PlaylistManager.getLastPlaylist().id);
		Intent save = runStartedServices();
		assertEquals(P + "Audio127608.PlaylistManager.action.SAVE", save.getAction());
		runManager(save);
		assertEquals(PlaylistStatus.SAVED, managerStatus());

		// After a 5 ms sleep, a maximum age of 1 ms makes the saved file too old, so the load
		// reports STALE and the screen asks for an EXPAND.
		Thread.sleep(5);
		runManager(new Intent(load).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, managerStatus());
		assertEquals(P + "Audio127608.PlaylistManager.action.EXPAND", runStartedServices().getAction());

		// With the file deleted, the load reports NOT_FOUND and again leads to an EXPAND.
		assertTrue(saved.delete());
		runManager(load);
		assertEquals(PlaylistStatus.NOT_FOUND, managerStatus());
		assertEquals(P + "Audio127608.PlaylistManager.action.EXPAND", runStartedServices().getAction());

		Audio127608_PlaylistManager manager = Robolectric.buildService(Audio127608_PlaylistManager.class).create().get();
		// A CANCEL given to a fresh manager instance is seen by the next intent that this same
		// instance handles, ending the load as CANCELLED_LOADING.
		manager.onStartCommand(new Intent(P + "Audio127608.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, managerStatus());
	}

	@Test
	public void upOpensTheStartScreen() {
		open();
		// Up starts the dashboard and finishes the screen.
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
		// Recreation brings back the playing row and the open track-info dialog for it.
		controller.recreate();
		idle();
		screen = controller.get();
		assertPlaying("Riddim Drop", 1);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
		assertEquals("Riddim Drop", text(info, R.id.title_text));
		assertEquals("The drop before the bass", text(info, R.id.description_text));
	}

	@Test
	public void withNoPlaylistTheControlsSaySo() {
		// A stored LOADING status means the screen has no playlist yet, so next shows the
		// no-playlist toast and nothing plays.
		app.getSharedPreferences(P + "Audio127608.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", "LOADING").commit();
		open();
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		assertFalse(player.isPlaying());
	}

	@Test
	public void anEmptySelectionIsRefused() {
		open();
		// NO_POSITION starts no intent and leaves the player stopped.
		screen.onItemClick(RecyclerView.NO_POSITION);
		assertNull(runStartedServices());
		assertTrue(player.isStopped());
		// Item id 5 names no row among the two, so the screen shows the error toast and starts
		// nothing.
		RoboMenuItem gone = new RoboMenuItem(5);
		gone.setGroupId(4);
		screen.onContextItemSelected(gone);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
