/*
 * Callback that receives a TrackInfo for one item and fills the activity's track-info fields,
 * clearing its running task and pending item, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264913_73f5173e90_540214d030_TrackInfoListener
    implements TrackInfoCallback
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audioplayer_1579264913_73f5173e90_540214d030.clearRunningTask(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with the title and description from the item and
        // artist, album and year left blank.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1579264913_73f5173e90_540214d030.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1579264913_73f5173e90_540214d030.clearPendingItem(activity);
        activity.showDialog(2);
    }

    Audioplayer_1579264913_73f5173e90_540214d030_TrackInfoListener(Audioplayer_1579264913_73f5173e90_540214d030 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }
}
