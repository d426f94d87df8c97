/*
 * A DownloadTask flag that stays set once cancel() is called; volatile makes a cancel from another
 * thread visible to anyone polling isCancelled.
 */
package com.ixlerel.dev14664.app121395;

public class CancelFlag implements DownloadTask {
    private volatile boolean cancelled;

    public CancelFlag() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
