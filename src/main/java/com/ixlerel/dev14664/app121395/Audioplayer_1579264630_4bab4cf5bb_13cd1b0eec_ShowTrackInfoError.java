/*
 * Runnable that, when run, removes dialog 3 from the stored activity and then shows the
 * unable_to_get_track_info string over it as a long toast.
 */
package com.ixlerel.dev14664.app121395;

import android.widget.Toast;

final class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoError implements Runnable
	{
		/**
		 * Used both to remove the dialog and as the toast's Context.
		 */
		final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;

		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoError(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
