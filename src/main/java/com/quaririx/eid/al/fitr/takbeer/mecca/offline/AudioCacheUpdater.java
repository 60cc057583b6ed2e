package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the current one: in the map of the
 * cache file AUDIO_CACHE_FILENAME, with the entries of its file added, KEY becomes
 * downloaded to PATH, and the file is saved. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheLoader.registeredMap(fileName);
            if (file.exists())
                map.load(file);
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(intent)
                .setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast." + result)
                .setComponent(null)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
