/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the message that
 * track info could not be obtained.
 */
package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer_1579265259_3b6e036c0d_c841ebccf3_ShowTrackInfoError implements Runnable {
    final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;

    Audioplayer_1579265259_3b6e036c0d_c841ebccf3_ShowTrackInfoError(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
