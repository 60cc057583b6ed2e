package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the app
 * file of that name, and broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it shows a notification while it works.
     */
    static void showInForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }
}
