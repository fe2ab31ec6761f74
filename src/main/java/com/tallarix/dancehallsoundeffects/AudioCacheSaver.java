/*
 * An IntentService that handles each request on its worker thread: it looks up the map registered
 * under the file name, writes it with save and broadcasts the result locally with the file name.
 * onCreate puts the service in the foreground on the audio_cache notification channel before any
 * request is handled.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file of the app's files
 * directory and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
        // The result starts as ERROR, so a file name with no registered map is reported as ERROR
        // and nothing is written.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)));
        try {
            map.write(out);
        }
        finally {
            // Closing flushes the buffered stream; without it, the end of the map could stay
            // unwritten.
            out.close();
        }
    }
}
