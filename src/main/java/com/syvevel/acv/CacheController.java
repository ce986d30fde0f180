package com.syvevel.acv;

/**
 * A component that keeps the audio cache and reports each change of an entry's status.
 */
public interface CacheController {
    /**
     * Told of every status set on a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
