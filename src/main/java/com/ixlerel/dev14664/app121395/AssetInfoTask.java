/*
 * Reads tag metadata from the byte range an asset descriptor covers and passes the resulting
 * TrackInfo, or null if the retriever throws, to the callback in onPostExecute.
 */
package com.ixlerel.dev14664.app121395;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset track; closes the descriptor.
 */
public class AssetInfoTask extends PlaybackTask<AssetFileDescriptor, Void, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and this task owns it: the finally block closes it
        // whatever happens.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes, because an asset
            // descriptor can point into a larger packed file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever failure yields null, which still reaches the callback.
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
