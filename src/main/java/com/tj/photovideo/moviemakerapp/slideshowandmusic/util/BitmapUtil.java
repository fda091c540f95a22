package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap decoding, transforming, blurring and saving used by the editors.
 */
public class BitmapUtil {

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Mirrors left to right. */
    public static Bitmap flip(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Decodes the file scaled to the given width, keeping aspect. Null when it can't be decoded. */
    public static Bitmap decodeFile(String path, int width) {
        // A height of 1 leaves only the width to limit the sample size.
        Bitmap bitmap = decodeScaled(path, width, 1);
        if (bitmap == null) {
            return null;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes with the largest power-of-two sample size that still gives at least width x height.
     * For example a 4000x3000 photo for 1080x1500 decodes at 2 (2000x1500); 4 would give only
     * 1000x750. A width or height of 0 or less decodes the full size.
     */
    public static Bitmap decodeScaled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scales to fit inside width x height, keeping aspect; e.g. 2000x1500 into 1080x1080 gives 1080x810. */
    public static Bitmap fitToSize(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Trims a text bitmap to the bounding box of its non-transparent pixels, grown by padding on
     * each side and kept inside the bitmap. The whole bitmap when nothing is drawn.
     */
    public static Bitmap crop(Bitmap bitmap, int padding) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >>> 24 != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return bitmap;
        }
        left = Math.max(0, left - padding);
        top = Math.max(0, top - padding);
        right = Math.min(width - 1, right + padding);
        bottom = Math.min(height - 1, bottom + padding);
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /** Writes PNG when the path ends in .png, else JPEG. Returns the path, or null on failure. */
    public static String saveBitmap(String path, Bitmap bitmap) {
        try {
            write(bitmap, path, path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
            return path;
        } catch (IOException e) {
            AppLogger.log("saveBitmap failed: " + e);
            return null;
        }
    }

    /** Writes a JPEG. */
    public static void saveFrame(Bitmap bitmap, String path) throws IOException {
        write(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    private static void write(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 applies to JPEG only; PNG is lossless and ignores it.
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Can't compress " + path);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A blurred copy: three box blurs of the given radius, each horizontal then vertical, which
     * comes close to a gaussian. Each pass slides a running sum along the line, so the cost does
     * not grow with the radius. Radius 0 or less returns the source itself.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        if (radius <= 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < 3; i++) {
            boxBlur(pixels, temp, height, width, 1, width, radius);
            boxBlur(temp, pixels, width, height, width, 1, radius);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with radius neighbours on each side along lines of the given length.
     * A row has step 1 and rows lie width apart; a column has step width and columns lie 1 apart.
     * Beyond the ends the edge pixel repeats.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStep, int radius) {
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[base + Math.max(0, Math.min(i, length - 1)) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | b / size;
                int add = in[base + Math.min(i + radius + 1, length - 1) * step];
                int drop = in[base + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }
}
