package com.ixlerel.dev14664.app121395;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True if the file is on disk.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * File location as stored: a name in the cache directory or an absolute path.
     */
    public String filePath = "";
    public int size;

    static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
