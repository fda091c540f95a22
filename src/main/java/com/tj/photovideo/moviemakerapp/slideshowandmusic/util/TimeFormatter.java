package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import java.util.Locale;

/**
 * Formats playback positions.
 */
public class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, e.g. 75500 gives "01:15".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
