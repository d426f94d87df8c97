/*
 * Fills the player's track info fields once tag lookup for an item finishes, then shows the track
 * info dialog. The title and description always come from the item, artist, album and year come
 * from the returned info, and the stream field is always cleared.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579254010_2fc2e27d4e_699a507115_TrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1579254010_2fc2e27d4e_699a507115 player;
    final AudioItem item;

    Audioplayer_1579254010_2fc2e27d4e_699a507115_TrackInfoListener(Audioplayer_1579254010_2fc2e27d4e_699a507115 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        player.removeDialog(Audioplayer_1579254010_2fc2e27d4e_699a507115.DLG_GETTINGINFO);
        Audioplayer_1579254010_2fc2e27d4e_699a507115.clearRunningTask(player);
        player.trackInfoTitle = item.title;
        // A null info blanks the three tag fields, so values from a previous track are not shown.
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
        Audioplayer_1579254010_2fc2e27d4e_699a507115.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        Audioplayer_1579254010_2fc2e27d4e_699a507115.clearPendingItem(player);
        player.showDialog(Audioplayer_1579254010_2fc2e27d4e_699a507115.DLG_TRACKINFO);
    }
}
