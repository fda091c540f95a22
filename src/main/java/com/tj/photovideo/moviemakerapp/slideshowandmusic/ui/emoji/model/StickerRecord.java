package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.emoji.model;

import android.graphics.Bitmap;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget.StickerView;

/**
 * A sticker on the canvas with the bitmap it was made from.
 */
public class StickerRecord {
    public StickerView stickerView;
    public Bitmap bitmap;

    public StickerRecord(StickerView stickerView, Bitmap bitmap) {
        this.stickerView = stickerView;
        this.bitmap = bitmap;
    }
}
