/*
 * Declares the per-item calls on the song cache, grouped as setters and getters for an item's
 * priority, status, cached flag and file name or path, plus calls that start a download or delete
 * an item.
 */
package com.velnovex.TreasureSongsOffline;

import android.app.PendingIntent;

/**
 * The item calls a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Hears a key whose item is new or whose status changed, which is when
         * AudioCacheMap.setStatus calls it.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemPriority(String key, int priority);

    void setItemPriorityStatus(String key, int priority, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean cached);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemFilePath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    boolean deleteItem(String key);
}
