/*
 * Runnable that fills the activity's track-info fields from the item's title and description only,
 * with artist, album, year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoWithoutTags
    implements Runnable
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1579264913_73f5173e90_540214d030.clearRunningTask(activity);
        Audioplayer_1579264913_73f5173e90_540214d030.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        // Blanking these fields keeps values from a previously shown track out of the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1579264913_73f5173e90_540214d030.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoWithoutTags(Audioplayer_1579264913_73f5173e90_540214d030 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
