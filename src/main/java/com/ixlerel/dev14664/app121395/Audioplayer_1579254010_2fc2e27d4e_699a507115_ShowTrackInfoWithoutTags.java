/*
 * Shows the track info dialog for an item using only its own title and description. It closes the
 * getting-info dialog, clears the player's running task and pending item, blanks the artist,
 * album, year and stream fields, resets the scroll position and opens the track info dialog.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoWithoutTags implements Runnable {

    final Audioplayer_1579254010_2fc2e27d4e_699a507115 player;
    final AudioItem item;

    Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoWithoutTags(Audioplayer_1579254010_2fc2e27d4e_699a507115 audioplayer, AudioItem audioItem) {
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1579254010_2fc2e27d4e_699a507115.DLG_GETTINGINFO);
        Audioplayer_1579254010_2fc2e27d4e_699a507115.clearRunningTask(player);
        Audioplayer_1579254010_2fc2e27d4e_699a507115.clearPendingItem(player);
        player.trackInfoTitle = item.title;
        // The tag fields are blanked so that values from an earlier track are not shown.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1579254010_2fc2e27d4e_699a507115.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1579254010_2fc2e27d4e_699a507115.DLG_TRACKINFO);
    }
}
