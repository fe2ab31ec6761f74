/*
 * Records one finished download in a named cache file. It prefers the map AudioCacheService has
 * registered under that name, so the change reaches that same in-memory map. Otherwise it loads
 * the file with AudioCacheLoader.load, or starts a new default-size map. It then saves the result
 * with AudioCacheSaver.save.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a key downloaded at a path in a cache file that is not the current one
 * (its registered map, else the file's contents), saves that file and broadcasts SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.KEY");
        String path = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // A map loaded or created here is not registered, so only the file carries the
                // change.
                map = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setPath(key, path);
            map.setPinned(key, true);
            // The path and pin are set before the status, so any status listener sees a complete
            // entry when the change is reported.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            // An IOException from either loading or saving gives ERROR.
            result = "ERROR";
        }
        // The request's extras travel back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent broadcastIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
