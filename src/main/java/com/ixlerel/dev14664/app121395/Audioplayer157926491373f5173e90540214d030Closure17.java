package com.ixlerel.dev14664.app121395;

final class Audioplayer157926491373f5173e90540214d030Closure17
    implements TrackInfoCallback
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1579264913_73f5173e90_540214d030.clearPendingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1579264913_73f5173e90_540214d030.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1579264913_73f5173e90_540214d030.updateTrackInfoUi(activity);
        activity.showDialog(2);
    }

    Audioplayer157926491373f5173e90540214d030Closure17(Audioplayer_1579264913_73f5173e90_540214d030 audioplayer_1579264913_73f5173e90_540214d030, AudioItem audioitem)
    {
        activity = audioplayer_1579264913_73f5173e90_540214d030;
        item = audioitem;
    }
}
