package com.ixlerel.dev14664.app121395;

final class Audioplayer$17 implements TrackInfoCallback {

    final Audioplayer player;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        player.removeDialog(3);
        Audioplayer.clearPendingTrackInfo(player);
        player.trackInfoTitle = item.title;
        if (info != null)
        {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer.refreshTrackInfoViews(player);
        player.trackInfoReady = true;
        Audioplayer.updateTrackInfoUi(player);
        player.showDialog(2);
    }
}
