/*
 * Runs SetRingtoneService synchronously through onHandleIntent and checks the single local
 * broadcast it answers with. A receiver registered before each test collects every RINGTONE_SET or
 * ERROR answer into answers. setSound builds the request, runs the service, drains the main looper
 * so the answer arrives, and returns it. The success test follows the default URI that
 * RingtoneManager reports to its media store row and compares the copied file byte for byte with
 * the asset. The failure test checks that the error names the file and that no default was set.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Action and extra names are this prefix plus a suffix and must match the service's strings
	 * exactly; a mismatch leaves the receiver hearing nothing, so setSound's size check fails.
	 */
	private static final String PREFIX = "com.tallarix.dancehallsoundeffects.SetRingtoneService.";
	/**
	 * Unlike the actions, the error extra is not built from PREFIX.
	 */
	private static final String ERROR_MESSAGE = "com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE";
	/**
	 * Sent to the service as AUDIO_FOLDER and also used to read the reference bytes, so both sides
	 * read the same asset path, FOLDER plus "/air_horn.wav".
	 */
	private static final String FOLDER = "Audio118362/playlist_0";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread when the looper idles; setSound removes the answer it takes, so
	 * the list is empty again before the next call in a loop.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void listen() {
		// Registered as the screens do.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Every category on an intent must appear in the filter, so without this an answer
		// carrying CATEGORY_DEFAULT would not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	private Intent setSound(String uri, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Air horn", "", AudioItem.TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// create() runs onCreate, and onHandleIntent is then called on the test thread rather than
		// a worker, so the copy and the broadcast are done before the next line.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through a main-thread handler, so answers stays empty
		// until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one answer per request; none, or both an error and a success, fails here.
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void setsAShippedSoundAsEachTypesDefault() throws IOException {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		byte[] sound = readAll(context.getAssets().open(FOLDER + "/air_horn.wav"));

		// The three arrays are parallel: for example i = 1 pairs TYPE_NOTIFICATION with the
		// Notifications folder and the IS_NOTIFICATION column.
		for (int i = 0; i < types.length; i++) {
			Intent answer = setSound("air_horn.wav", types[i]);
			// The error extra is the assertion message, so a failed run shows the service's own
			// error text.
			assertEquals(answer.getStringExtra(ERROR_MESSAGE), PREFIX + "RINGTONE_SET", answer.getAction());
			// The default names a media store row, flagged for the type, whose file is the copy.
			Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			Cursor row = context.getContentResolver().query(defaultUri,
					new String[] { MediaStore.MediaColumns.DATA, flags[i] }, null, null, null);
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// Column 1 is the type's flag and must be set to 1.
			assertEquals(1, row.getInt(1));
			row.close();
			// The copy must sit directly in the type's public folder on external storage.
			assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
			assertArrayEquals(sound, readAll(new FileInputStream(copy)));
		}
	}

	@Test
	public void aMissingAssetAnswersError() {
		Intent answer = setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", answer.getAction());
		assertTrue(answer.getStringExtra(ERROR_MESSAGE).contains("missing.wav"));
		// A failed copy must leave the ringtone default unset, so it reads null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
