/*
 * Robolectric tests of the Audio127882 screen, built directly and backed by the playlist file that
 * its manager loads, expands and saves. Every media source reports 3000 ms, so times read "0:03"
 * in total. pump handles the manager's intents synchronously on one shared manager instance and
 * logs each as action and status. Tests can therefore assert the order of LOAD, EXPAND and SAVE
 * steps as well as their outcomes. Rows are read after a forced measure and layout of the
 * RecyclerView, and ringtone requests are checked among the kept intents for other services.
 */
package com.tallarix.dancehallsoundeffects;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlaylistStatus;

/**
 * Audio127882 as the app reaches it; the test does the host's part: it binds AudioService and
 * AudioCacheService, runs the playlist manager's and the player's started intents, and delivers
 * the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio127882Test {
	/**
	 * Prefix of this screen's manager actions and broadcasts.
	 */
	private static final String MANAGER = "com.tallarix.dancehallsoundeffects.Audio127882.PlaylistManager.";

	private Application app;
	private AudioService audioService;
	private Audio127882_PlaylistManager manager;
	private ActivityController<Audio127882> controller;
	private Audio127882 activity;
	/** "ACTION STATUS" after each manager intent. */
	private final List<String> managerLog = new ArrayList<>();
	private final List<Intent> otherServices = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a process singleton: drop the one that holds earlier tests' receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// Every data source reports a 3000 ms duration, hence "0:03" in total and "0:01" after a
		// seek to 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent audioBind = new Intent("com.tallarix.dancehallsoundeffects.audio.action.START", null, app, AudioService.class);
		// Built with the bind intent so the service sees the same intent that onBind receives.
		audioService = Robolectric.buildService(AudioService.class, audioBind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
				new ComponentName(app, AudioService.class), audioService.onBind(audioBind));
		Intent cacheBind = new Intent(app, AudioCacheService.class);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
		// One manager for the whole test: a CANCEL given to it carries over to the intents it
		// handles later.
		manager = Robolectric.buildService(Audio127882_PlaylistManager.class).create().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void start() {
		// setup runs the screen through create, start and resume; its start-up manager intents
		// wait until pump.
		controller = Robolectric.buildActivity(Audio127882.class).setup();
		activity = controller.get();
		pump();
	}

	/** Runs every started service intent: the manager's and the player's here, others are kept. */
	private void pump() {
		idle();
		// Idles after each intent so the manager's broadcasts reach the screen before the next
		// intent; intents started meanwhile are picked up in the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String target = intent.getComponent().getClassName();
			if (target.equals(Audio127882_PlaylistManager.class.getName())) {
				manager.onHandleIntent(intent);
				String action = intent.getAction();
				// Keeps the action's last dot-separated part and the status read afterwards, e.g.
				// "LOAD NOT_FOUND".
				managerLog.add(action.substring(action.lastIndexOf('.') + 1) + " " + Audio127882_PlaylistManager.readStatus(app));
			} else if (target.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else {
				// Kept in order so the ringtone tests can look for SetRingtoneService intents.
				otherServices.add(intent);
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// A measure and layout pass at 480 by 800 makes the RecyclerView create the row views that
		// the helpers read by child index.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<>();
		RecyclerView recycler = list();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void clickMenu(int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		pump();
	}

	/** A context menu item as onCreateItemContextMenu adds it: the group is the action, the id the row. */
	private void contextMenu(int group, int row) {
		// Builds the item with the group first and the row as its id, matching what
		// onContextItemSelected reads.
		activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "item"));
		pump();
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		// An intent's categories must all appear in the filter, so adding the default category
		// lets broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void ageSavedPlaylist(long millis) throws Exception {
		File file = new File(app.getFilesDir(), "Audio127882_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moves the stored timestamp back by millis; 2 * 86400000 makes the file two days older.
		json.put("timestamp", json.getLong("timestamp") - millis);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void firstStartFindsNoFileThenExpandsSavesAndListsTheSounds() {
		start();
		// First start: no file, so the load reports NOT_FOUND and the expansion writes the file
		// and reports SAVED.
		assertEquals(asList("LOAD NOT_FOUND", "EXPAND SAVED"), managerLog);
		assertEquals("Dub Effects", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(asList("Bass Drop", "echo_shot", "laser"), rows());
		assertTrue(new File(app.getFilesDir(), "Audio127882_playlist.json").exists());
		assertEquals("No sound", text(R.id.track_title));
	}

	@Test
	public void restartLoadsTheSavedFileAndKeepsThePlayingTrack() {
		start();
		list().getChildAt(1).performClick();
		// Stopping after a tap on row 1 lets the pump save; the log is then cleared so only the
		// restart's steps are checked.
		controller.pause().stop();
		pump();
		managerLog.clear();
		controller.restart().resume();
		pump();
		// The restart loads the fresh file and then saves again.
		assertEquals(asList("LOAD FRESH", "SAVE SAVED"), managerLog);
		assertEquals(asList("Bass Drop", "echo_shot", "laser"), rows());
		activity.findViewById(R.id.next).performClick();
		pump();
		// Next from row 1 after the reload gives row 2, so the playing track survived the restart.
		assertEquals("laser", text(R.id.track_title));
		assertTrue(list().getChildAt(2).isActivated());
	}

	@Test
	public void aStaleFileIsExpandedAgain() throws Exception {
		start();
		controller.pause().stop().destroy();
		pump();
		ageSavedPlaylist(2 * 86400000L);
		managerLog.clear();
		start();
		// The aged file is reported STALE and expanded again.
		assertEquals(asList("LOAD STALE", "EXPAND SAVED"), managerLog);
		assertEquals(3, rows().size());
	}

	@Test
	public void refreshExpandsAgainWithProgressOnTheItem() {
		start();
		managerLog.clear();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menuItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio127882_PlaylistManager.readStatus(app));
		pump();
		assertEquals(asList("EXPAND SAVED"), managerLog);
		// After the expansion is handled, the progress view is removed.
		assertNull(menuItem(R.id.refresh).getActionView());
		assertEquals(3, rows().size());
	}

	@Test
	public void cancelStopsTheRunningLoadAndExpansion() {
		final List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS"));
			}
		}, filter(MANAGER + "broadcast.ERROR"));
		controller = Robolectric.buildActivity(Audio127882.class).setup();
		activity = controller.get();
		// The CANCEL goes in before the screen's first load is handled, so that load and the later
		// refresh both find the manager cancelled.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio127882_PlaylistManager.class), 0, 2);
		pump();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		pump();
		// A cancelled expansion falls through to ERROR_EXPANDING as well.
		assertEquals(asList("LOAD CANCELLED_LOADING", "EXPAND ERROR_EXPANDING"), managerLog);
		// The error receiver sees the expansion's CANCELLED_EXPANDING broadcast before
		// ERROR_EXPANDING.
		assertEquals(asList("CANCELLED_LOADING", "CANCELLED_EXPANDING", "ERROR_EXPANDING"), errors);
		assertNull(menuItem(R.id.refresh).getActionView());
		// Nothing loaded, so the list is empty.
		assertEquals(0, rows().size());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveThePlayer() {
		start();
		list().getChildAt(1).performClick();
		pump();
		assertEquals(AudioService.State.Playing, audioService.getState());
		assertEquals("echo_shot", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		// The 3000 ms duration shows as "0:03".
		assertEquals("0:03", text(R.id.time_total));
		activity.findViewById(R.id.pause).performClick();
		pump();
		assertEquals(AudioService.State.Paused, audioService.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.play).performClick();
		pump();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		activity.findViewById(R.id.next).performClick();
		pump();
		assertEquals("laser", text(R.id.track_title));
		assertTrue(list().getChildAt(2).isActivated());
		activity.findViewById(R.id.prev).performClick();
		pump();
		assertEquals("echo_shot", text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, so the screen seeks the player to 1000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		idle();
		assertEquals(1000, audioService.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		clickMenu(R.id.stop);
		assertEquals(AudioService.State.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void repeatAndShuffleFromTheMenuAreKeptAndSteerNext() {
		start();
		clickMenu(R.id.repeat_mode_all);
		clickMenu(R.id.shuffle_mode_on);
		// The same preference file that the Audio127608 tests read for kept modes.
		SharedPreferences prefs = app.getSharedPreferences("com.tallarix.dancehallsoundeffects.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		clickMenu(R.id.shuffle_mode_off);
		// Shuffle off with repeat all: next from the last row wraps to the first, "Bass Drop".
		list().getChildAt(2).performClick();
		pump();
		activity.findViewById(R.id.next).performClick();
		pump();
		assertEquals("Bass Drop", text(R.id.track_title));
		// The repeat indicator moves on from ALL_TRACKS to off and saves OFF.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsTheNowPlayingOrTheChosenSound() {
		start();
		list().getChildAt(1).performClick();
		pump();
		clickMenu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertEquals("Listening to echo_shot", shared.getStringExtra(Intent.EXTRA_TEXT));
		// Group 4 on row 0 shares that row's title, not the playing one.
		contextMenu(4, 0);
		assertEquals("Listening to Bass Drop", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private List<Intent> ringtoneIntents() {
		List<Intent> intents = new ArrayList<>();
		for (Intent intent : otherServices) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				intents.add(intent);
			}
		}
		return intents;
	}

	@Test
	public void ringtoneGoesThroughBothPermissionsToSetRingtoneService() {
		start();
		allowWriteSettings(false);
		// Group 1 on row 0 asks for a ringtone; with write-settings refused, the screen prompts
		// first.
		contextMenu(1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The settings page is started for a result, which receiveResult answers below.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.tallarix.dancehallsoundeffects", settings.intent.getDataString());
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// The allowed result leads to the storage request with code 1 for the ringtone.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		pump();
		Intent set = ringtoneIntents().get(0);
		assertEquals("Bass Drop", ((AudioItem) set.getParcelableExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio127882/playlist_2", set.getStringExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void ringtoneRefusals() {
		start();
		contextMenu(2, 0);
		// Group 2 asks for storage with request code 2; the denial below ends that request.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage removed, group 3 on row 1 is refused with the alarm toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(3, 1);
		assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no phone type, a ringtone request is refused with a toast.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(1, 0);
		assertEquals("This device cannot make phone calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		pump();
		// None of the three requests reached SetRingtoneService.
		assertEquals(0, ringtoneIntents().size());
	}

	@Test
	public void trackInfoFillsTheDialogFromTheAssetTags() {
		start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every file descriptor resolves to the data source "asset", so the tags added under that
		// name reach any asset the dialog opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "King Echo");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dub Chamber");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
		// Group 6 on row 0 opens the track-info dialog for the first sound.
		contextMenu(6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Bass Drop", dialogText(dialog, R.id.title_text));
		assertEquals("King Echo", dialogText(dialog, R.id.artist_text));
		assertEquals("Dub Chamber", dialogText(dialog, R.id.album_text));
		assertEquals("1979", dialogText(dialog, R.id.year_text));
		assertEquals("A deep bass hit", dialogText(dialog, R.id.description_text));
		// A non-stream item keeps the stream block hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void recreationKeepsTheModeTheListAndTheOpenTrackInfo() {
		start();
		clickMenu(R.id.repeat_mode_single);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Track info for row 1 is opened before the recreation, so it must come back afterwards.
		contextMenu(6, 1);
		managerLog.clear();
		controller.recreate();
		activity = controller.get();
		pump();
		// Recreation saves on the way down, loads the fresh file on create and saves again.
		assertEquals(asList("SAVE SAVED", "LOAD FRESH", "SAVE SAVED"), managerLog);
		assertEquals(asList("Bass Drop", "echo_shot", "laser"), rows());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("echo_shot", dialogText(dialog, R.id.title_text));
		// No tags are added in this test, so the artist field stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		// The menu is rebuilt so that its check state is read from the kept repeat mode.
		activity.invalidateOptionsMenu();
		idle();
		assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void onceTheCacheServiceIsBoundTheSyncPinsADownloadedSound() throws Exception {
		File cached = File.createTempFile("bass_drop", ".wav");
		AudioCacheMap cache = new AudioCacheMap(16, null);
		cache.setPath("bass_drop.wav", cached.getPath());
		cache.setStatus("bass_drop.wav", CacheItem.Status.DOWNLOADED);
		// Registered before start, so the bound cache service uses this map with a downloaded copy
		// of the first sound.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start();
		// The second start runs after the cache service is bound; the sync then keeps the
		// downloaded sound cached.
		controller.pause().stop().restart().resume();
		pump();
		// Clears the registration so later tests build their own cache.
		AudioCacheService.registerCache("audio_cache.dat", null);
		assertTrue(cache.isCached("bass_drop.wav"));
	}

	@Test
	public void upOpensTheStartScreen() {
		start();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAPlaylistOrAValidRowItSaysSo() {
		controller = Robolectric.buildActivity(Audio127882.class).setup();
		activity = controller.get();
		// Without a pump the manager has not loaded anything, so next finds no playlist.
		activity.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		pump();
		// Row 7 does not exist, so the context action fails with a toast.
		contextMenu(4, 7);
		assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());
		// NO_POSITION starts nothing and leaves the player stopped.
		activity.onItemClick(RecyclerView.NO_POSITION);
		pump();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(AudioService.State.Stopped, audioService.getState());
	}
}
