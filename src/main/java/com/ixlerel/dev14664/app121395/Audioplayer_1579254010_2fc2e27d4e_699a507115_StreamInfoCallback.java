/*
 * Receives the result of a stream info download for one item. A success is passed, with the item,
 * to showTrackInfoFor. Errors are ignored except ERROR_NO_PAGE and ERROR_NOT_STATUS, whose
 * returned html is kept in lastBadHtml.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579254010_2fc2e27d4e_699a507115_StreamInfoCallback implements Downloader.DownloadCallback {

    final Audioplayer_1579254010_2fc2e27d4e_699a507115 player;
    final AudioItem item;

    Audioplayer_1579254010_2fc2e27d4e_699a507115_StreamInfoCallback(Audioplayer_1579254010_2fc2e27d4e_699a507115 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        Audioplayer_1579254010_2fc2e27d4e_699a507115.showTrackInfoFor(player, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Any other error code leaves the player untouched.
        if (errorCode != Downloader.ERROR_NO_PAGE && errorCode != Downloader.ERROR_NOT_STATUS)
        {
            return;
        } else
        {
            player.lastBadHtml = html;
            return;
        }
    }
}
