package com.ixlerel.dev14664.app121395;

/**
 * Receives the tags read by {@link AssetInfoTask} or {@link StreamMetadataTask} on the UI thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the track's tags, or null when it has none.
     */
    void onTrackInfo(TrackInfo info);
}
