package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Makes the image views laid over the preview and the photo.
 */
public class OverlayFactory {

    /**
     * An image view of width x height at x, y inside a RelativeLayout. Its image is stretched to
     * fill it.
     */
    public static ImageView createImageView(Context context, int x, int y, int width, int height) {
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }
}
