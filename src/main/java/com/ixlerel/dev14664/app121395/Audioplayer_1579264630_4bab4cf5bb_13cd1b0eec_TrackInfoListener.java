/*
 * Track info callback that fills the activity's info fields from the item's title and description
 * plus the tag data received, then clears the running task and pending item and swaps dialog 3 for
 * dialog 2.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_TrackInfoListener implements TrackInfoCallback
	{
		final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;
		final AudioItem item;

		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_TrackInfoListener(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			activity.removeDialog(3);
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearRunningTask(activity);
			activity.trackInfoTitle = item.title;
			// A null TrackInfo means no tags came back; the tag fields are then set to empty
			// strings so earlier values don't remain.
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Shoutcast text is cleared in both cases because this path never supplies it.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearPendingItem(activity);
			activity.showDialog(2);
		}

	}
