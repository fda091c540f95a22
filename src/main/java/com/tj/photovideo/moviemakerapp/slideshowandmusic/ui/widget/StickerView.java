package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A movable sticker drawn over the photo canvas. The view is added MATCH_PARENT over the canvas and
 * draws one bitmap through a single Matrix (scale, rotation and position). While in edit it also
 * draws a frame, a delete handle at the top-left corner and a scale/rotate handle at the
 * bottom-right corner.
 */
public class StickerView extends View {

    /** Callbacks for the sticker gestures; the caller keeps one sticker in edit at a time. */
    public interface OnStickerOperationListener {
        void onDelete();

        void onEdit(StickerView stickerView);

        void onTop(StickerView stickerView);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_SCALE_ROTATE = 2;

    private final Matrix matrix = new Matrix();
    // The matrix as it was when a scale/rotate gesture started; each move rebuilds from it.
    private final Matrix downMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();
    // Bitmap corners after the matrix: top-left, top-right, bottom-right, bottom-left (x, y pairs).
    private final float[] corners = new float[8];
    private final float handleRadius;

    private Bitmap bitmap;
    private boolean isInEdit;
    // False until the sticker has been centred in a view that has a size.
    private boolean placed;
    private float scale;
    private OnStickerOperationListener listener;

    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    private float downScale;
    private float downDistance;
    private float downAngle;

    public StickerView(Context context) {
        this(context, true);
    }

    public StickerView(Context context, boolean isInEdit) {
        super(context);
        this.isInEdit = isInEdit;
        float density = getResources().getDisplayMetrics().density;
        // 12dp, e.g. 36px on a 3x screen: a 24dp circle, touchable a little beyond its edge.
        handleRadius = 12 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        handlePaint.setStrokeWidth(2 * density);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Decodes the drawable resource and shows it at most half the screen wide. */
    public void setImageResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId),
                getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Shows bitmap at most half of maxWidth wide, e.g. a 1080px wide text bitmap with maxWidth
     * 1080 starts at scale 0.5; a 64px emoji stays 1:1. It is centred once the view has a size.
     */
    public void setBitmap(Bitmap bitmap, int maxWidth) {
        this.bitmap = bitmap;
        scale = Math.min(1f, maxWidth / 2f / bitmap.getWidth());
        matrix.setScale(scale, scale);
        placed = false;
        placeInCentre();
        invalidate();
    }

    public void setInEdit(boolean isInEdit) {
        this.isInEdit = isInEdit;
        invalidate();
    }

    public void setOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeInCentre();
    }

    /** Moves the bitmap centre onto the view centre the first time both are known. */
    private void placeInCentre() {
        if (placed || bitmap == null || getWidth() == 0) {
            return;
        }
        float[] centre = bitmapCentre();
        matrix.postTranslate(getWidth() / 2f - centre[0], getHeight() / 2f - centre[1]);
        placed = true;
    }

    private float[] bitmapCentre() {
        float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(centre);
        return centre;
    }

    private void updateCorners() {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        corners[0] = 0;
        corners[1] = 0;
        corners[2] = w;
        corners[3] = 0;
        corners[4] = w;
        corners[5] = h;
        corners[6] = 0;
        corners[7] = h;
        matrix.mapPoints(corners);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!isInEdit) {
            return;
        }
        updateCorners();
        framePath.reset();
        framePath.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) {
            framePath.lineTo(corners[i], corners[i + 1]);
        }
        framePath.close();
        canvas.drawPath(framePath, framePaint);

        // Delete handle: red circle with a white "x" on the top-left corner.
        float x = corners[0];
        float y = corners[1];
        float arm = handleRadius / 2;
        handlePaint.setColor(Color.RED);
        canvas.drawCircle(x, y, handleRadius, handlePaint);
        handlePaint.setColor(Color.WHITE);
        canvas.drawLine(x - arm, y - arm, x + arm, y + arm, handlePaint);
        canvas.drawLine(x - arm, y + arm, x + arm, y - arm, handlePaint);

        // Scale/rotate handle: blue circle on the bottom-right corner.
        handlePaint.setColor(Color.BLUE);
        canvas.drawCircle(corners[4], corners[5], handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateCorners();
                if (isInEdit && onHandle(x, y, corners[0], corners[1])) {
                    listener.onDelete();
                } else if (isInEdit && onHandle(x, y, corners[4], corners[5])) {
                    float[] centre = bitmapCentre();
                    downMatrix.set(matrix);
                    downScale = scale;
                    // At least 1px so a touch right on the centre of a tiny sticker can't divide by 0.
                    downDistance = Math.max(1f, distance(centre, x, y));
                    downAngle = angle(centre, x, y);
                    mode = MODE_SCALE_ROTATE;
                } else if (insideBitmap(x, y)) {
                    listener.onEdit(this);
                    lastX = x;
                    lastY = y;
                    mode = MODE_MOVE;
                } else {
                    // Not ours: a sticker below may take it.
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                } else if (mode == MODE_SCALE_ROTATE) {
                    scaleAndRotate(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The mode is cleared first: onTop removes and re-adds this view, which sends it
                // an ACTION_CANCEL while we are still handling this event.
                boolean wasMove = mode == MODE_MOVE;
                mode = MODE_NONE;
                if (wasMove) {
                    listener.onTop(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Rebuilds the matrix from the gesture start: the distance from the sticker centre gives the
     * scale (twice as far is twice as big) and the angle around the centre gives the rotation.
     * The sticker never gets narrower than one handle, e.g. 24dp.
     */
    private void scaleAndRotate(float x, float y) {
        float[] centre = bitmapCentre();
        float minScale = 2 * handleRadius / bitmap.getWidth();
        float newScale = Math.max(minScale, downScale * distance(centre, x, y) / downDistance);
        float factor = newScale / downScale;
        matrix.set(downMatrix);
        matrix.postScale(factor, factor, centre[0], centre[1]);
        matrix.postRotate(angle(centre, x, y) - downAngle, centre[0], centre[1]);
        scale = newScale;
        invalidate();
    }

    private boolean onHandle(float x, float y, float handleX, float handleY) {
        // 1.5 times the drawn radius so a finger does not have to land exactly on the circle.
        return Math.hypot(x - handleX, y - handleY) <= handleRadius * 1.5f;
    }

    /** Maps the touch back into bitmap coordinates, so rotated stickers hit-test correctly. */
    private boolean insideBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= bitmap.getWidth()
                && point[1] >= 0 && point[1] <= bitmap.getHeight();
    }

    private static float distance(float[] centre, float x, float y) {
        return (float) Math.hypot(x - centre[0], y - centre[1]);
    }

    private static float angle(float[] centre, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
    }
}
