/*
 * Reads the player kind stored under "player_type" and defaults to STREAM. A stored name that
 * matches no constant makes valueOf throw.
 */
package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
