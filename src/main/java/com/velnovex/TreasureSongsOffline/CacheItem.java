package com.velnovex.TreasureSongsOffline;

/**
 * What an AudioCacheMap keeps for one song: the name of its file in the cache folder, its
 * priority, its download status and whether its file is cached.
 */
public class CacheItem {

    /**
     * The names are broadcast in STATUS_CHANGE and stored in cache files.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int priority;
    public Status status = Status.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.priority = priority;
        item.status = status;
        item.cached = cached;
        return item;
    }
}
