package com.tj.photovideo.moviemakerapp.slideshowandmusic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a photo in one of nine mirror modes, scaled to the view's own size. The view is split
 * into cells (1x1, 2x1, 1x2 or 2x2); one cell of the photo is the source and every other cell
 * shows it flipped, so it looks mirrored across the dividing lines.
 */
public class ModeImageView extends View {

    // Per mode: columns, rows, source column, source row. E.g. mode 2 {2, 1, 1, 0} keeps the
    // right half and shows it flipped on the left; mode 5 {2, 2, 0, 0} repeats the top-left
    // quadrant into all four.
    private static final int[][] MODES = {
            {1, 1, 0, 0},
            {2, 1, 0, 0},
            {2, 1, 1, 0},
            {1, 2, 0, 0},
            {1, 2, 0, 1},
            {2, 2, 0, 0},
            {2, 2, 1, 0},
            {2, 2, 0, 1},
            {2, 2, 1, 1},
    };

    private final int wrapWidth;
    private final int wrapHeight;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private int modeIndex;
    // The photo scaled to the view's size; rebuilt when the size changes.
    private Bitmap scaled;

    /** width and height are the size asked for when the layout params are WRAP_CONTENT. */
    public ModeImageView(Context context, int width, int height, Bitmap bitmap, int modeIndex) {
        super(context);
        this.wrapWidth = width;
        this.wrapHeight = height;
        this.bitmap = bitmap;
        this.modeIndex = modeIndex;
    }

    public void setIsClick(boolean isClick) {
        setClickable(isClick);
    }

    /** The caller invalidates afterwards. */
    public void setCurrentModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;
    }

    /** Scales the photo to the current size now, so the next draw only copies cells. */
    public void prepare() {
        scaleToSize();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(wrapWidth, widthMeasureSpec),
                resolveSize(wrapHeight, heightMeasureSpec));
    }

    private void scaleToSize() {
        int w = getWidth();
        int h = getHeight();
        // Not laid out yet (0x0) or already at this size: nothing to do.
        if (w == 0 || h == 0 || (scaled != null && scaled.getWidth() == w && scaled.getHeight() == h)) {
            return;
        }
        scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        scaleToSize();
        if (scaled == null) {
            return;
        }
        int[] mode = MODES[modeIndex];
        int cols = mode[0];
        int rows = mode[1];
        int w = scaled.getWidth();
        int h = scaled.getHeight();
        src.set(mode[2] * w / cols, mode[3] * h / rows, (mode[2] + 1) * w / cols, (mode[3] + 1) * h / rows);
        float cellWidth = (float) w / cols;
        float cellHeight = (float) h / rows;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                dst.set(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
                // Flipping a cell around its own centre equals mirroring the source across the
                // line between them, e.g. left x=10 of 100 lands at x=90.
                canvas.save();
                canvas.scale(col == mode[2] ? 1 : -1, row == mode[3] ? 1 : -1, dst.centerX(), dst.centerY());
                canvas.drawBitmap(scaled, src, dst, paint);
                canvas.restore();
            }
        }
    }
}
