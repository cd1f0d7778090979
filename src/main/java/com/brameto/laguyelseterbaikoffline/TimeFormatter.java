package com.brameto.laguyelseterbaikoffline;

/** Formats a time in milliseconds as m:ss. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(long millis) {
        // 125000 gives "2:05", a negative time gives "0:00", and an hour gives "60:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
