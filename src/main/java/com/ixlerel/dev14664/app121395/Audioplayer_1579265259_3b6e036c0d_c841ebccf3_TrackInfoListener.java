/*
 * Callback that copies fetched track info, plus the item's title and description, into the owner's
 * track info fields, then shows dialog 2 after removing dialog 3.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579265259_3b6e036c0d_c841ebccf3_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;
    final AudioItem item;

    Audioplayer_1579265259_3b6e036c0d_c841ebccf3_TrackInfoListener(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearRunningTask(owner);
        owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog. Artist, album and year are then set to empty
        // strings, so values from an earlier item do not remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is empty on both paths, because only artist, album and year are read from the
        // info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearPendingItem(owner);
        owner.showDialog(2);
    }
}
