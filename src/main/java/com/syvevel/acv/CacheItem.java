package com.syvevel.acv;

/**
 * One entry of the audio cache: where its file is, its download status, its priority and whether
 * its file is kept.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public CacheStatus status;
    public int priority;
    public boolean pinned;

    CacheItem(String path, CacheStatus status, int priority, boolean pinned) {
        this.path = path;
        this.status = status;
        this.priority = priority;
        this.pinned = pinned;
    }

    /**
     * A new entry with no path, READY, priority 0 and not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem("", CacheStatus.READY, 0, false);
    }
}
