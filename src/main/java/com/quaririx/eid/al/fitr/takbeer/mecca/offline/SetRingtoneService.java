/*
 * Each intent runs on the IntentService worker thread, one at a time, and ends in exactly one
 * local broadcast. The success intent is built first and is swapped for an ERROR intent if any
 * step throws. The steps run in a set order: insert the media store row, copy the audio bytes into
 * it, then make it the default. A failure at any step skips the ones after it.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * as in RingtoneManager): adds its audio to the media store, in the shared folder for that kind of
 * sound, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for both the extra keys and the broadcast actions, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent with no type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // The display name is the last path segment of the item's URI: "…/audio/takbeer.mp3"
            // gives "takbeer.mp3". A missing AUDIO_ITEM throws NullPointerException here, which
            // the RuntimeException catch turns into an ERROR broadcast.
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to notifications, and any
            // other number, such as 7, to ringtones.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES);
            // For types 1, 2 and 4 exactly one of these three flags is true. For any other type
            // all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert is turned into an IOException so it takes the same ERROR path as a
            // failed copy.
            if (uri == null)
                throw new IOException("The media store did not take " + name);
            // Asset items are read from the app's assets relative to folder. Other items are
            // opened by URL. Try-with-resources closes both streams even when the copy throws.
            try (InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder)) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // Reached only when the copy finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The message comes from the exception and can be null.
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE", e.getMessage());
        }
        // A local broadcast, so only receivers registered in this app's process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
