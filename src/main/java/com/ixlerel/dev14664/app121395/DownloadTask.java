package com.ixlerel.dev14664.app121395;

/**
 * Cancel token of a long running job.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
