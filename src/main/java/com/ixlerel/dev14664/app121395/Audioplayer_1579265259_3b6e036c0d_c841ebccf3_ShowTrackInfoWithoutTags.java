/*
 * Runnable that fills the owner's track info fields from an item alone, with no tag lookup, then
 * shows dialog 2 in place of dialog 3.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579265259_3b6e036c0d_c841ebccf3_ShowTrackInfoWithoutTags implements Runnable {
    final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;
    final AudioItem item;

    Audioplayer_1579265259_3b6e036c0d_c841ebccf3_ShowTrackInfoWithoutTags(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearRunningTask(owner);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearPendingItem(owner);
        owner.trackInfoTitle = this.item.title;
        // Only the title and description come from the item. Artist, album, year and shoutcast are
        // set to empty strings so values from an earlier item do not remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
