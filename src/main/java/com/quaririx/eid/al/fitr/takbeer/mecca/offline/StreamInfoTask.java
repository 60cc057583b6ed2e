package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's status page, /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStats> {

    /** Receives the stream statistics, or an error and then the empty statistics. */
    public interface AudioCallback {
        void onAudioInfo(StreamStats stats);

        /** description is the stream's URI for ERROR_BAD_PAGE and ERROR_NO_PAGE. */
        void onError(String description, int errorType);
    }

    /** The status page is not in the expected form. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_NETWORK = -2;
    /** The server has no status page. */
    static final int ERROR_NO_PAGE = -3;

    private final AudioCallback callback;
    private String errorDescription;
    private int errorType;

    public StreamInfoTask(AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return fail(uris[0], ERROR_NO_PAGE);
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; )
                        page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"), uris[0]);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.getMessage(), ERROR_NETWORK);
        }
    }

    private StreamStats parse(String page, String uri) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6)
            return fail(uri, ERROR_BAD_PAGE);
        StreamStats stats = new StreamStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(uri, ERROR_BAD_PAGE);
        }
        stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }

    private StreamStats fail(String description, int type) {
        errorDescription = description;
        errorType = type;
        return StreamStats.empty();
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == StreamStats.empty())
            callback.onError(errorDescription, errorType);
        callback.onAudioInfo(stats);
    }
}
