package com.ixlerel.dev14664.app121395;

final class Audioplayer$18 implements Runnable {

    final Audioplayer player;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer.clearPendingTrackInfo(player);
        Audioplayer.updateTrackInfoUi(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer.refreshTrackInfoViews(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
