package com.ixlerel.dev14664.app121395;

/**
 * Receives the result of fetching the details of a track.
 */
final class Audioplayer15792652593b6e036c0dC841ebccf3Closure16 implements Downloader.DownloadCallback {
	final Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec owner;
	final AudioItem val$item;
	Audioplayer15792652593b6e036c0dC841ebccf3Closure16(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec audioplayer_1579265259_3b6e036c0d_c841ebccf3, AudioItem audioItem) {
		this.owner = audioplayer_1579265259_3b6e036c0d_c841ebccf3;
		this.val$item = audioItem;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.showTrackInfoFor(owner, this.val$item, result);
	}
	
	@Override
	public final void onError(final String diagnostic, final int errorCode) {
		// Keep the diagnostic text for these two error codes
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = diagnostic;
		}
	}
}
