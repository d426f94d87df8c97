/*
 * Download callback for one item's stream lookup: success passes the item and result to
 * showTrackInfoFor, while an error only keeps the returned HTML, and only for ERROR_NOT_STATUS and
 * ERROR_NO_PAGE.
 */
package com.ixlerel.dev14664.app121395;

final class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_StreamInfoCallback implements Downloader.DownloadCallback
	{
		final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;
		final AudioItem item;

		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_StreamInfoCallback(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDownloaded(DownloadResult result)
		{
			Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.showTrackInfoFor(activity, item, result);
		}

		@Override
		public final void onError(String html, int code)
		{
			// Other error codes are dropped without changing the activity.
			if (code == Downloader.ERROR_NOT_STATUS || code == Downloader.ERROR_NO_PAGE)
				activity.lastBadHtml = html;
		}
	}
