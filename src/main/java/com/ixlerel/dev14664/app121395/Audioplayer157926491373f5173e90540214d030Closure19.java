package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer157926491373f5173e90540214d030Closure19
    implements Runnable
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer157926491373f5173e90540214d030Closure19(Audioplayer_1579264913_73f5173e90_540214d030 audioplayer_1579264913_73f5173e90_540214d030)
    {
        activity = audioplayer_1579264913_73f5173e90_540214d030;
    }
}
