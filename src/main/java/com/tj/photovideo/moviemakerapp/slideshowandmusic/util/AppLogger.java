/*
 * Static wrappers over android.util.Log: debug writes at debug level, both log methods at info
 * level, and the one-argument log uses DEFAULT_TAG.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.util.Log;

/**
 * Debug logging under the app's tags.
 */
public class AppLogger {
    private static final String DEFAULT_TAG = "SlideshowMaker";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void log(String message) {
        log(DEFAULT_TAG, message);
    }
}
