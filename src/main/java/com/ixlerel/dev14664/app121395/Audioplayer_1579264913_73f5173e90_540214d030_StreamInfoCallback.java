/*
 * Callback for one track's status-page download: a result goes, with the track, to the screen's
 * static showTrackInfoFor, and two error codes store the failed stream URL on the screen.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264913_73f5173e90_540214d030_StreamInfoCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        Audioplayer_1579264913_73f5173e90_540214d030.showTrackInfoFor(activity, item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // ERROR_CONNECTION is not stored; Downloader still calls onDownloaded after each error,
        // with the empty result.
        if(code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_NO_PAGE)
            activity.lastBadHtml = html;
    }

    Audioplayer_1579264913_73f5173e90_540214d030_StreamInfoCallback(Audioplayer_1579264913_73f5173e90_540214d030 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
