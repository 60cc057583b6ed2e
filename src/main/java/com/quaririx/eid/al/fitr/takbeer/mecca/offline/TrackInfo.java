package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file: artist, album and year, each null when the file has none.
 */
public class TrackInfo {

    /** Points a retriever at the audio file to read. */
    interface Source {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    public String artist;
    public String album;
    public String year;

    /** The tags of the file from source, or null if they cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
