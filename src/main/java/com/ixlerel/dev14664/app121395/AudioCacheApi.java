package com.ixlerel.dev14664.app121395;

/**
 * Audio cache as seen by its clients (implemented by AudioCacheService).
 */
public interface AudioCacheApi {
    /**
     * Told about every change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
