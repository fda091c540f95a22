package com.tj.photovideo.moviemakerapp.slideshowandmusic.util.encoder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.TestSupport;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SlideVideoEncoderTest {
    private static final int SIZE = 64;

    /** Encodes a red then a blue photo, 1 s each, and returns the pixels of frame 12 (0xRRGGBB). */
    private int[] midTransitionFrame(int transitionType) throws Exception {
        App.frameBitmaps.clear();
        for (int colour : new int[]{Color.RED, Color.BLUE}) {
            Bitmap photo = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colour);
            App.frameBitmaps.add(photo);
        }
        App.frameDuration = 1f;
        App.transitionType = transitionType;
        final String[] encoded = new String[1];
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slide.mp4").getAbsolutePath();
        new SlideVideoEncoder(RuntimeEnvironment.getApplication(), slidePath -> encoded[0] = slidePath, path).execute();
        TestSupport.runUntil(() -> encoded[0] != null);
        assertEquals(2.0, Double.parseDouble(TestSupport.probe(path, "format=duration")), 0.05);

        // Frame 12 is the middle of the 5-frame transition at the start of the second photo.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vf", "select=eq(n\\,12)",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = new byte[SIZE * SIZE * 3];
        new DataInputStream(ffmpeg.getInputStream()).readFully(rgb);
        int[] pixels = new int[SIZE * SIZE];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = (rgb[3 * p] & 0xFF) << 16 | (rgb[3 * p + 1] & 0xFF) << 8 | (rgb[3 * p + 2] & 0xFF);
        }
        return pixels;
    }

    private static int at(int[] frame, int x, int y) {
        return frame[y * SIZE + x];
    }

    @Test
    public void eachTransitionShowsItsOwnMixOfTheTwoPhotos() throws Exception {
        int centre = SIZE / 2;
        int[] cut = midTransitionFrame(0);
        TestSupport.assertColour(Color.BLUE, at(cut, 4, 4));

        int[] fade = midTransitionFrame(1);
        TestSupport.assertColour(Color.rgb(128, 0, 128), at(fade, centre, centre));

        // Rotating in from 180 degrees, the blue photo is half its size at 90 degrees.
        int[] rotate = midTransitionFrame(2);
        TestSupport.assertColour(Color.BLUE, at(rotate, centre, centre));
        TestSupport.assertColour(Color.RED, at(rotate, 4, 4));

        // Sliding in from the right, the blue photo has pushed the red one half out.
        int[] slide = midTransitionFrame(3);
        TestSupport.assertColour(Color.RED, at(slide, SIZE / 4, centre));
        TestSupport.assertColour(Color.BLUE, at(slide, SIZE * 3 / 4, centre));
    }
}
