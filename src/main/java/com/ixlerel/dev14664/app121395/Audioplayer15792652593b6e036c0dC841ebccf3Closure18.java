package com.ixlerel.dev14664.app121395;

final class Audioplayer15792652593b6e036c0dC841ebccf3Closure18 implements Runnable {
    final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;
    final AudioItem val$item;

    Audioplayer15792652593b6e036c0dC841ebccf3Closure18(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec audioplayer_1579265259_3b6e036c0d_c841ebccf3, AudioItem audioItem) {
        this.owner = audioplayer_1579265259_3b6e036c0d_c841ebccf3;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearPendingTrackInfo(owner);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.updateTrackInfoUi(owner);
        owner.trackInfoTitle = this.val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.val$item.description;
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
