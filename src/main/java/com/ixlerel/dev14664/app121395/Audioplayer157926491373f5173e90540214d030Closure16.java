package com.ixlerel.dev14664.app121395;

final class Audioplayer157926491373f5173e90540214d030Closure16 implements Downloader.DownloadCallback
{
    final Audioplayer_1579264913_73f5173e90_540214d030 activity;
    final AudioItem item;

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        Audioplayer_1579264913_73f5173e90_540214d030.showTrackInfoFor(activity, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Audioplayer157926491373f5173e90540214d030Closure16(Audioplayer_1579264913_73f5173e90_540214d030 audioplayer_1579264913_73f5173e90_540214d030, AudioItem audioitem)
    {
        activity = audioplayer_1579264913_73f5173e90_540214d030;
        item = audioitem;
    }
}
