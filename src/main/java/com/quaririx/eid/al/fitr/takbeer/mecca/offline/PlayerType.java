package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * How a track is played: from the app's assets, streamed from a remote file that may also be
 * cached, or from a live stream that has no end.
 */
public enum PlayerType {
    STREAM, ASSET, LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** The player type of a track type from R.array.*_track_types: "asset", "stream" or "live". */
    static PlayerType forTrackType(String trackType) {
        if ("asset".equals(trackType))
            return ASSET;
        return "live".equals(trackType) ? LIVE_STREAM : STREAM;
    }
}
