package com.mivorio.dev717264.app887920;

import java.util.Locale;

/** Formats a play position or length for the music controls. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes:seconds, "0:00" for zero. */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
