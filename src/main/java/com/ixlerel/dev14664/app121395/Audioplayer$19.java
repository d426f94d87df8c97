package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {

    final Audioplayer_1579254010_2fc2e27d4e_699a507115 player;

    Audioplayer$19(Audioplayer_1579254010_2fc2e27d4e_699a507115 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
