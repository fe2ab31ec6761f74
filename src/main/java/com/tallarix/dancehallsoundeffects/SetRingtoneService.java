/*
 * Runs one ringtone request per intent on the IntentService worker thread. onHandleIntent picks
 * the Android 10+ media store path or the older file copy path. Both paths open the sound with
 * openSound, build the media store row with describe and add it with insert. It then sets the
 * returned URI as the default for the type and broadcasts the outcome. getDirectoryForType and
 * getFlagForType map the same type to a folder and a flag, so where the file lands and how it is
 * flagged always match.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a sound the phone's ringtone, notification sound or alarm: copies it (an asset under the
 * playlist folder, or a local file) into the shared Ringtones, Notifications or Alarms folder,
 * registered with the media store for that use, and sets the copy as the default. Answers with a
 * RINGTONE_SET or, on any failure, an ERROR local broadcast carrying the reason.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.tallarix.dancehallsoundeffects.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.tallarix.dancehallsoundeffects.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.tallarix.dancehallsoundeffects.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means the ringtone; a number other than notification or alarm still
		// gets the Ringtones folder and IS_RINGTONE flag below, but is passed unchanged to
		// setActualDefaultRingtoneUri.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;

		try {
			// Q is API level 29, where RELATIVE_PATH exists; below it the copy goes through a File
			// path instead.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? writeThroughMediaStore(item, folder, type)
					: copyAndRegister(item, folder, type);
			// Reached only after the copy and insert succeeded, so a failed copy never changes the
			// current default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			// A refused settings or media store write is a SecurityException, so runtime failures too.
			result = new Intent(ACTION_ERROR);
			// toString gives the exception's class name followed by its message, so the receiver
			// gets both.
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Exactly one broadcast goes out per intent, success or failure, and it stays inside this
		// app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * From Android 10 on, the media store makes the file in the shared folder (a number is added
	 * to the name if one is there already) and the sound is written through it.
	 */
	private Uri writeThroughMediaStore(AudioItem item, String folder, int type) throws IOException {
		// The sound is opened before the row is inserted, so a missing asset or file fails before
		// anything is added to the media store.
		InputStream in = openSound(item, folder);
		ContentValues values = describe(item, type);
		// The display name is the source's own file name, e.g. b.wav for a uri of a/b.wav.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryForType(type));
		Uri uri = insert(values);
		// openOutputStream writes into the file the media store made for the new row; copy closes
		// both streams.
		copy(in, getContentResolver().openOutputStream(uri));
		return uri;
	}

	/**
	 * Before Android 10, the sound is copied into the shared folder and registered by its path; a
	 * row left by an earlier copy of the same file is replaced.
	 */
	private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException {
		// For TYPE_ALARM this is the shared Alarms folder; mkdirs runs only when the folder is
		// missing, and failing to make it stops before any copy.
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		File file = new File(directory, getFileName(item));
		// FileOutputStream truncates a file of the same name, so a repeated request overwrites the
		// earlier copy rather than adding a numbered one.
		copy(openSound(item, folder), new FileOutputStream(file));
		String path = file.getAbsolutePath();
		ContentValues values = describe(item, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// Deleting by DATA before the insert keeps one row per path; without it, a repeated
		// request would add a second row for the same file.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return insert(values);
	}

	private InputStream openSound(AudioItem item, String folder) throws IOException {
		// Assets are read from the APK through the AssetManager; anything else is opened as a file
		// path.
		if (item.isAsset()) {
			// Assets lie under the playlist folder when one is set: "a" and "b.wav" give "a/b.wav".
			String path = item.uri;
			// Both null and an empty folder mean the item path is used as it stands.
			if (folder != null && !"".equals(folder)) {
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		return new FileInputStream(item.uri);
	}

	private static String getFileName(AudioItem item) {
		// Only the last path segment is kept: a/b.wav gives b.wav, and a path without slashes is
		// its own name.
		return new File(item.uri).getName();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// The nested finally blocks close out first, so the copy is flushed, and still close in
		// when closing out throws.
		try {
			try {
				// read returns -1 only at end of stream; a short read writes just count bytes.
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static ContentValues describe(AudioItem item, int type) {
		String name = getFileName(item);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The extension is the text after the last dot, lower-cased, so b.WAV looks up wav. A name
		// without a dot has lastIndexOf -1, so the whole name is looked up. An unknown extension
		// yields null, which put stores as is.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
		// Exactly one of the three flags is set, matching the folder chosen for the same type.
		values.put(getFlagForType(type), true);
		return values;
	}

	private Uri insert(ContentValues values) throws IOException {
		// insert returns null when the provider declines the row; turning that into an IOException
		// sends it to the ERROR broadcast.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + values);
		}
		return uri;
	}

	private static String getDirectoryForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				// Any type other than notification or alarm, TYPE_RINGTONE included, lands here.
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static String getFlagForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			case RingtoneManager.TYPE_ALARM:
				return MediaStore.Audio.AudioColumns.IS_ALARM;
			default:
				return MediaStore.Audio.AudioColumns.IS_RINGTONE;
		}
	}
}
