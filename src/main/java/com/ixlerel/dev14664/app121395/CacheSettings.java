package com.ixlerel.dev14664.app121395;

import android.os.Environment;

/**
 * Cache settings of the app, fixed when the app is built.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    /**
     * True if the storage that holds the cache directory is usable.
     */
    static boolean hasSpace() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True if downloaded files are kept.
     */
    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * True if queued downloads are resumed.
     */
    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
