/*
 * Runnable that shows track info for an item without tags: it takes only the title and description
 * from the item, blanks artist, album, year and shoutcast text, clears the running task and
 * pending item, and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoWithoutTags implements Runnable
	{
		final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;
		final AudioItem item;

		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoWithoutTags(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearRunningTask(activity);
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.clearPendingItem(activity);
			activity.trackInfoTitle = item.title;
			// Empty strings overwrite any values left from an earlier item.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.resetTrackInfoScroll(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
