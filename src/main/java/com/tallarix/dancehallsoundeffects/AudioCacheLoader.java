/*
 * An IntentService that loads one saved cache file per request on its worker thread. load builds
 * an AudioCacheMap of the default size from the file. onHandleIntent registers that map with
 * AudioCacheService and broadcasts the outcome locally, with the file name echoed back.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file of the app's files directory into a new map, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME");
        // The result stays LOADED only if the file exists and is read without an IOException; the
        // map is registered only in that case.
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCache(fileName, load(file));
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FILENAME", fileName);
        // The MERGE_AND_DELETE flag is passed through unchanged, and is false when the request
        // lacks it.
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static AudioCacheMap load(File file) throws IOException {
        // The map has no delete listener. Entries beyond the default size are evicted while
        // reading, and the evicted entries' files are still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        }
        finally {
            in.close();
        }
        return map;
    }
}
