package com.ixlerel.dev14664.app121395;

final class Audioplayer15792646304bab4cf5bb13cd1b0eecClosure16 implements Downloader.DownloadCallback
	{
		final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;
		final AudioItem item;

		Audioplayer15792646304bab4cf5bb13cd1b0eecClosure16(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, AudioItem item)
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
		public final void onError(String error, int code)
		{
			if (code == -3 || code == -1)
				activity.lastBadHtml = error;
		}
	}
