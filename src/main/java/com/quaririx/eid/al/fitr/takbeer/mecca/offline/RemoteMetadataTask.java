package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web and hands them to the callback, or null if they
 * cannot be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
