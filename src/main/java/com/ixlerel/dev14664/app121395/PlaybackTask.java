package com.ixlerel.dev14664.app121395;

import android.os.AsyncTask;

/**
 * Common type of the screens' track-info tasks, which the screens keep and cancel.
 */
public abstract class PlaybackTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
