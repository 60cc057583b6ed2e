/*
 * Queues download requests on IntentService's single worker thread, so one file downloads at a
 * time. A cancel goes through onStartCommand on the main thread instead and is recorded in a
 * shared concurrent set, which the worker checks between chunks. Each download streams into a
 * .part file beside the target and is renamed only after the whole body is read, so the target
 * path never holds a partial file. Every broadcast is a copy of the request intent with a new
 * action, so all of the caller's extras go back with it.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras, so
 * the cache file name and autoplay intent travel back to AudioCacheService. The CANCEL action
 * stops the download of FROM_URI that is running or waiting.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * Keyed by source URI; concurrent because the main thread adds entries and the worker removes
     * them. A cancel for a URI that is not downloading stays here and stops that URI's next
     * download at its first chunk.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken at once, not queued behind the download it cancels. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel bypasses the queue. stopSelf(startId) ends the service only if no later start
        // arrived, so queued downloads carry on.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Example: a target of /x/a.mp3 is written first to /x/a.mp3.part.
        File partFile = new File(toFile.getPath() + ".part");
        broadcast(request, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                // Any status other than 200, for example 206 or 404, becomes an ERROR broadcast
                // carrying the status code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                String type = connection.getContentType();
                // Parameters are stripped before the lookup: "text/html; charset=UTF-8" is checked
                // as "text/html".
                if (refused != null && type != null && refused.contains(type.split(";")[0].trim()))
                    throw new IOException("Not audio: " + type);
                // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long received = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked before each write, so a cancel takes effect within one read of
                        // at most 16 KB; remove also clears the mark.
                        if (cancelled.remove(fromUri)) {
                            partFile.delete();
                            broadcast(request, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        received += n;
                        // One PROGRESS broadcast is sent per read, and a read may return fewer
                        // than 16384 bytes.
                        broadcast(new Intent(request).putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS");
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Both streams are already closed here, so the renamed file is complete.
            if (!partFile.renameTo(toFile))
                throw new IOException("Cannot write " + toFile);
            // Drops a cancel that arrived after the last chunk, so it cannot stop a later download
            // of the same URI.
            cancelled.remove(fromUri);
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure deletes the partial file and leaves the target path untouched.
            partFile.delete();
            broadcast(new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()), "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        // The copied request was addressed to this service; clearing the component lets the
        // broadcast reach receivers registered for the action.
        Intent intent = new Intent(request).setAction(BROADCAST + what).setComponent(null)
                .addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
