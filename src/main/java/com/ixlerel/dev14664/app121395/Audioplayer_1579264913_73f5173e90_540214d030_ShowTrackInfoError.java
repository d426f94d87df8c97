/*
 * Runnable that, when run, removes dialog 3 from the stored activity and shows the
 * unable_to_get_track_info string as a long toast; the constructor only stores that activity.
 */
package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoError
    implements Runnable
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoError(Audioplayer_1579264913_73f5173e90_540214d030 screen)
    {
        activity = screen;
    }
}
