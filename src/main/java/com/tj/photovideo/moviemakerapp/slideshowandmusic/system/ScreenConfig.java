package com.tj.photovideo.moviemakerapp.slideshowandmusic.system;

/**
 * Display size in pixels, set by App at start-up.
 */
public class ScreenConfig {
    public static int screenWidth;
    public static int screenHeight;
}
