package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Something that holds the cache state of audio items, keyed by their URI.
 */
public interface CacheState {

    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    void setStatus(String key, CacheItem.CacheState status);
}
