package com.tj.photovideo.moviemakerapp.slideshowandmusic.util.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.App;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.AppLogger;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Encodes App.frameBitmaps into an H.264 mp4 with jcodec, 10 frames a second, each photo shown
 * App.frameDuration seconds, with App.transitionType played over the first frames of every photo
 * after the first. Reports the path to the listener when the file is complete.
 */
public class SlideVideoEncoder extends AsyncTask<Void, Void, String> {
    private static final String TAG = "SlideVideoEncoder";
    private static final int FPS = 10;

    private final OnSlideVideoEncodedListener listener;
    private final String outputPath;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final PorterDuffXfermode add = new PorterDuffXfermode(PorterDuff.Mode.ADD);
    private int width;
    private int height;
    private int transitionFrames;

    public interface OnSlideVideoEncodedListener {
        void onSlideVideoEncoded(String slidePath);
    }

    /** The context isn't needed for encoding; it is taken to match the callers. */
    public SlideVideoEncoder(Context context, OnSlideVideoEncodedListener listener, String outputPath) {
        this.listener = listener;
        this.outputPath = outputPath;
    }

    @Override
    protected String doInBackground(Void... voids) {
        List<Bitmap> photos = App.frameBitmaps;
        for (Bitmap photo : photos) {
            width = Math.max(width, photo.getWidth());
            height = Math.max(height, photo.getHeight());
        }
        // Even sizes for the half-size colour planes, e.g. 800x600 and 266x800 give 800x800.
        width += width & 1;
        height += height & 1;
        // 2.5 s gives 25 frames, the first 5 (0.5 s) of them the transition; 0.6 s gives 6 and 3.
        int photoFrames = Math.max(1, Math.round(App.frameDuration * FPS));
        transitionFrames = Math.min(FPS / 2, photoFrames / 2);

        File file = new File(outputPath);
        file.getParentFile().mkdirs();
        SeekableByteChannel channel = null;
        try {
            channel = NIOUtils.writableChannel(file);
            SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, Rational.R(FPS, 1));
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            int[] pixels = new int[width * height];
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < photos.size(); i++) {
                for (int k = 0; k < photoFrames; k++) {
                    // After the transition the photo stands still, so the same picture is sent again.
                    if (k <= transitionFrames) {
                        drawFrame(canvas, photos, i, k);
                        frame.getPixels(pixels, 0, width, 0, 0, width, height);
                        // jcodec keeps RGB bytes as value - 128, e.g. white 255 -> 127, black 0 -> -128.
                        for (int p = 0, j = 0; p < pixels.length; p++) {
                            int c = pixels[p];
                            rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
                            rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
                            rgb[j++] = (byte) ((c & 0xff) - 128);
                        }
                    }
                    encoder.encodeNativeFrame(picture);
                }
            }
            encoder.finish();
            return outputPath;
        } catch (IOException e) {
            AppLogger.log(TAG, "Slide video failed: " + e);
            return null;
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    /**
     * Draws frame k of photo i centred on black. In a transition, t runs from just above 0 to just
     * below 1, e.g. 1/6 .. 5/6 over 5 frames, and the next frame shows the photo alone.
     */
    private void drawFrame(Canvas canvas, List<Bitmap> photos, int i, int k) {
        canvas.drawColor(Color.BLACK);
        paint.setAlpha(255);
        Bitmap photo = photos.get(i);
        if (i == 0 || k >= transitionFrames || App.transitionType == 0) {
            drawCentred(canvas, photo, 0);
            return;
        }
        Bitmap previous = photos.get(i - 1);
        float t = (k + 1f) / (transitionFrames + 1);
        switch (App.transitionType) {
            case 1:
                // The faded photos are added, not layered, so at t = 0.3 each pixel is 0.7 of the
                // previous plus 0.3 of the next, even where only one of the two covers it.
                paint.setAlpha(Math.round(255 * (1 - t)));
                drawCentred(canvas, previous, 0);
                paint.setAlpha(Math.round(255 * t));
                paint.setXfermode(add);
                drawCentred(canvas, photo, 0);
                paint.setXfermode(null);
                break;
            case 2:
                drawCentred(canvas, previous, 0);
                canvas.save();
                canvas.rotate(180 * (1 - t), width / 2f, height / 2f);
                canvas.scale(t, t, width / 2f, height / 2f);
                drawCentred(canvas, photo, 0);
                canvas.restore();
                break;
            default:
                drawCentred(canvas, previous, -t * width);
                drawCentred(canvas, photo, (1 - t) * width);
        }
    }

    private void drawCentred(Canvas canvas, Bitmap bitmap, float dx) {
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f + dx, (height - bitmap.getHeight()) / 2f, paint);
    }

    @Override
    protected void onPostExecute(String path) {
        // A failed encode reports nothing: the listener plays or exports the path as a finished file.
        if (path != null) {
            listener.onSlideVideoEncoded(path);
        }
    }
}
