package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the app file FILENAME into the cache map registered under that name, registering a new
 * map if there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map registered under fileName, or a new empty one registered now. */
    static AudioCacheMap registeredMap(String fileName) {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.registerCacheMap(fileName, map);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                registeredMap(fileName).load(file);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent)
                .setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast." + result)
                .setComponent(null)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
