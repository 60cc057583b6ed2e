package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * The audio cache settings, from the app's resources.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether downloaded audio is kept in the cache for offline use. */
    static boolean isCacheEnabled() {
        return AndromoApplication.getContext().getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    /** Whether tracks queued for the cache are downloaded by themselves. */
    static boolean isAutoDownloadEnabled() {
        return AndromoApplication.getContext().getResources().getBoolean(R.bool.audio_cache_auto_download);
    }
}
