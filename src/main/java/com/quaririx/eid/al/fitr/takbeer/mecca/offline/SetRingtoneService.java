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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * as in RingtoneManager): copies its audio to the shared folder for that kind of sound, adds it to
 * the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot make " + dir);
            File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
            String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("The media store did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
