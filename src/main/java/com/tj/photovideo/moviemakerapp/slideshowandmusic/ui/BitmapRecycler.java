package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the editor's decoded photos. Nothing here recycles them, since a view may still draw one.
 */
public class BitmapRecycler {
    private static final List<Bitmap> trackedBitmaps = new ArrayList<>();

    public static void track(Bitmap bitmap) {
        trackedBitmaps.add(bitmap);
    }
}
