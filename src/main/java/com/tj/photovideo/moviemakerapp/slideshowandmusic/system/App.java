package com.tj.photovideo.moviemakerapp.slideshowandmusic.system;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;

import java.util.ArrayList;

/**
 * Holds the slideshow settings shared by the editor and the encoder.
 */
public class App extends Application {
    /** 0 none, 1 fade, 2 rotate, 3 slide. */
    public static int transitionType = 0;
    /** Seconds each photo is shown. */
    public static float frameDuration;
    /** The frames the encoder reads, in order. */
    public static ArrayList<Bitmap> frameBitmaps = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenConfig.screenWidth = metrics.widthPixels;
        ScreenConfig.screenHeight = metrics.heightPixels;
        // Index 4 is the duration the editor's seek bar starts at.
        frameDuration = Float.valueOf(getResources().getStringArray(R.array.duration_options)[4]);
    }
}
