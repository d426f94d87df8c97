/*
 * Repeats a task every 500 ms on the main thread: start posts the first tick one interval later,
 * each tick runs the task and reposts itself while running is set, and stop clears the flag and
 * removes any pending tick.
 */
package com.ixlerel.dev14664.app121395;

import android.os.Handler;
import android.os.Looper;

/** Runs a task at a fixed interval on the main thread until stopped. */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The guard keeps repeated start calls from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
