package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {

    final Audioplayer player;

    Audioplayer$19(Audioplayer audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
