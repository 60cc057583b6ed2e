package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * One entry of an audio cache map: where the track's file is kept, its state, whether the file is
 * in the cache, and how far it was played.
 */
public class CacheItem {

    /** Download states, set by AudioCacheService, and playback states, set by the screens. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** Path of the cached file, or "" if none was chosen yet. */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    /** Set while the file is in the cache. */
    public boolean keep;

    /** Play progress. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
