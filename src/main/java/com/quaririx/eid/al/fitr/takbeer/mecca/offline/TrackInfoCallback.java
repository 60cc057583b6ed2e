package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Receives the tags read by AssetMetadataTask or RemoteMetadataTask; null when they could not be
 * read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
