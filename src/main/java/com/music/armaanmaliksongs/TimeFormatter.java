package com.music.armaanmaliksongs;

/**
 * Formats a track time in milliseconds as minutes and two-digit seconds, "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Minutes never roll over into hours: 3725000 ms gives "62:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
