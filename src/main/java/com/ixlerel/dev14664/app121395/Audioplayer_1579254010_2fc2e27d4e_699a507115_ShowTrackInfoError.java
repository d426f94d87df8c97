/*
 * Runnable that, when run, removes the screen's DLG_GETTINGINFO dialog and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoError implements Runnable {

    final Audioplayer_1579254010_2fc2e27d4e_699a507115 player;

    Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoError(Audioplayer_1579254010_2fc2e27d4e_699a507115 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(Audioplayer_1579254010_2fc2e27d4e_699a507115.DLG_GETTINGINFO);
        // The stored screen is also the Context the toast is made with.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
