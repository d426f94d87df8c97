package com.ixlerel.dev14664.app121395;

/**
 * Receives the result of fetching the details of a track.
 */
final class Audioplayer_1579265259_3b6e036c0d_c841ebccf3_StreamInfoCallback implements Downloader.DownloadCallback {
	final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;
	final AudioItem item;
	/**
	 * The owner is an Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec screen, whose static helpers
	 * handle the result.
	 */
	Audioplayer_1579265259_3b6e036c0d_c841ebccf3_StreamInfoCallback(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.showTrackInfoFor(owner, this.item, result);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// Keep the stream URL for these two error codes
		if (errorCode == Downloader.ERROR_NOT_STATUS
				|| errorCode == Downloader.ERROR_NO_PAGE) {
			// What is kept is the html passed in. Other codes leave lastBadHtml unchanged and show
			// nothing.
			owner.lastBadHtml = html;
		}
	}
}
