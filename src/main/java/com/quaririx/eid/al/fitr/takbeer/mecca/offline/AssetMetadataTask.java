package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file and hands them to the callback, or null if they cannot be
 * read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        TrackInfo info = TrackInfo.read(retriever ->
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        try {
            file.close();
        } catch (IOException e) {
            // Already closed.
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
