package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    private ArrayList<String> photos;
    private EditorActivity activity;

    @Before
    public void setUp() throws Exception {
        photos = TestSupport.makePhotos(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos"),
                640, 480, 300, 500, 400, 400);
        activity = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("photo_id_list", photos)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the edited square shows, as saving draws it. */
    private Bitmap square() {
        View square = activity.findViewById(R.id.rlMainALl);
        Bitmap bitmap = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        square.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The mode view, in its holder under the sticker layer. */
    private View modeView() {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.rlMainALl)).getChildAt(1)).getChildAt(0);
    }

    /** Checks the square's colour at a point given in fractions of the mode view. */
    private void assertPixel(int colour, float x, float y) {
        View mode = modeView();
        View holder = (View) mode.getParent();
        TestSupport.assertColour(colour, square().getPixel(holder.getLeft() + mode.getLeft() + (int) (x * mode.getWidth()),
                holder.getTop() + mode.getTop() + (int) (y * mode.getHeight())));
    }

    @Test
    public void startShowsThumbnailsCountFirstPhotoAndNineStyles() {
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.llImageView)).getChildCount());
        assertEquals("3 Photos", ((TextView) activity.findViewById(R.id.tvImageCount)).getText().toString());
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.llListStyle)).getChildCount());
        // The first photo is red, with a white mark in its top-left quarter, and the mode view
        // shows it over the background copy.
        assertPixel(Color.WHITE, 0.1f, 0.1f);
        assertPixel(Color.RED, 0.5f, 0.5f);
    }
}
