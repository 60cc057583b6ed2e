package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * What a live stream's server tells of the stream: whether it is on the air, its listeners, its
 * bitrate and the song playing.
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    /** Not 0 while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The shared "no stats", compared by reference. */
    public static StreamStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
