/*
 * Formats millisecond positions as minutes and zero-padded seconds, and clamps negative values to
 * 0:00.
 */
package com.ixlerel.dev14664.app121395;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss". */
    static String format(int ms) {
        // Leftover milliseconds are truncated, so 125999 gives 125 seconds and "2:05". Minutes are
        // not capped, so 3725000 gives "62:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
