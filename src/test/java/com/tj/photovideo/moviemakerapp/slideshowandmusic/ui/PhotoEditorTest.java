/*
 * Drives the photo editor screen under Robolectric on a 320 by 640 dp screen, opening it on three
 * generated photos. It checks what the editor's panels, sliders and stickers do by drawing views
 * into bitmaps and reading their pixels. setUp makes the photos and launches the activity with
 * their paths. The helpers then click, touch or answer dialogs, and drain the main looper after
 * each step so that the activity's posted work has finished before any check. Pixel checks go
 * through square(), which renders the edited square the way saving does, and assertPixel, which
 * maps fractions of the mode view onto that render.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.TestSupport;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class PhotoEditorTest {
    /**
     * Paths of the generated photos; they are passed to the activity and later decoded to check
     * what saving wrote.
     */
    private ArrayList<String> photos;
    private EditorActivity activity;

    @Before
    public void setUp() throws Exception {
        // Background tasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Three photos given as width and height pairs: 640 by 480, 300 by 500 and 400 by 400. The
        // tests find the first red with a white mark, the second green and the third blue.
        photos = TestSupport.makePhotos(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos"),
                640, 480, 300, 500, 400, 400);
        activity = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("photo_id_list", photos)).setup().get();
        // Drains what setup posted, so the first photo and the thumbnails are loaded before any
        // test looks at them.
        TestSupport.idle();
    }

    /**
     * Clicks a view and then runs the main looper until idle, so the click's effects can be seen
     * by the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Panels that live in fragments are found by tag, and their root view is expected to be the
     * item list.
     */
    private RecyclerView fragmentList(String tag) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Presses a button of the dialog shown last, which must be an AlertDialog, then drains the
     * looper.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /**
     * The tests expect this text to read Save while there are unsaved edits and Done once they are
     * saved or discarded.
     */
    private String label() {
        return ((TextView) activity.findViewById(R.id.tv_frame_count)).getText().toString();
    }

    /**
     * Menu buttons show their selection by background colour; a background that is not a
     * ColorDrawable fails the cast.
     */
    private int menuColour(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private ViewGroup stickerLayer() {
        return (ViewGroup) activity.findViewById(R.id.rlMain);
    }

    /**
     * Sends one touch event with zero times and no modifier keys straight to the sticker layer; x
     * and y are in that layer's pixels.
     */
    private void touch(int action, float x, float y) {
        stickerLayer().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The colour the sticker draws at a point of the sticker layer. */
    private int stickerPixel(View sticker, int x, int y) {
        // A bitmap as large as the sticker view; a point that the sticker does not cover reads as
        // fully transparent.
        Bitmap bitmap = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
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
        // Index 1 of the square is the holder, and index 0 of the holder is the mode view; if a
        // layout change reorders them, every pixel check breaks.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.rlMainALl)).getChildAt(1)).getChildAt(0);
    }

    /** Checks the square's colour at a point given in fractions of the mode view. */
    private void assertPixel(int colour, float x, float y) {
        View mode = modeView();
        View holder = (View) mode.getParent();
        // Adds the holder's and the mode view's offsets to the fraction of the mode view's size.
        // With the holder at 10, the mode view at 0 inside it and 300 px wide, x 0.5 reads column
        // 160.
        TestSupport.assertColour(colour, square().getPixel(holder.getLeft() + mode.getLeft() + (int) (x * mode.getWidth()),
                holder.getTop() + mode.getTop() + (int) (y * mode.getHeight())));
    }

    @Test
    public void startShowsThumbnailsCountFirstPhotoAndNineStyles() {
        // One thumbnail per photo, the count label, and one entry per mirror style.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.llImageView)).getChildCount());
        assertEquals("3 Photos", ((TextView) activity.findViewById(R.id.tvImageCount)).getText().toString());
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.llListStyle)).getChildCount());
        // The first photo is red, with a white mark in its top-left quarter, and the mode view
        // shows it over the background copy.
        assertPixel(Color.WHITE, 0.1f, 0.1f);
        assertPixel(Color.RED, 0.5f, 0.5f);
    }

    @Test
    public void anotherThumbnailLoadsAndUnsavedEditsAskFirst() {
        View thumbnails = activity.findViewById(R.id.llImageView);
        ((ViewGroup) thumbnails).getChildAt(1).findViewById(R.id.ivImageHolder).performClick();
        TestSupport.idle();
        assertPixel(Color.GREEN, 0.5f, 0.5f);
        // The overlay marks the selected thumbnail, so it moves from the first to the second.
        assertEquals(View.VISIBLE, ((ViewGroup) thumbnails).getChildAt(1).findViewById(R.id.viewOverlay).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) thumbnails).getChildAt(0).findViewById(R.id.viewOverlay).getVisibility());

        // Rotating makes an unsaved edit: the label turns to Save, and switching photo now asks
        // first.
        click(R.id.iv_rotate);
        assertEquals("Save", label());
        ((ViewGroup) thumbnails).getChildAt(2).findViewById(R.id.ivImageHolder).performClick();
        TestSupport.idle();
        // Cancelling the question keeps the current photo, the green one.
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.idle();
        assertPixel(Color.GREEN, 0.5f, 0.5f);
        // A sticker adds a second edit; this time the negative answer discards both edits and
        // loads the third photo.
        click(R.id.iv_emoji);
        TestSupport.clickItem(fragmentList("Emoji"), 0);
        ((ViewGroup) thumbnails).getChildAt(2).findViewById(R.id.ivImageHolder).performClick();
        TestSupport.idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertPixel(Color.BLUE, 0.5f, 0.5f);
        assertEquals("Done", label());
        // Discard drops the sticker too: only the background and filter images stay.
        assertEquals(2, stickerLayer().getChildCount());
    }

    @Test
    public void mirrorStylesMirrorThePhotoAndModeZeroShowsItAsItIs() {
        click(R.id.iv_mirror);
        // Mirror is the first panel of the flipper.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.view_flipper_editor)).getDisplayedChild());
        ViewGroup styles = (ViewGroup) activity.findViewById(R.id.llListStyle);
        // Style 1 mirrors the left half onto the right: the mark shows in both top corners.
        ((ViewGroup) styles.getChildAt(1).findViewById(R.id.mainicon)).getChildAt(2).performClick();
        TestSupport.idle();
        assertPixel(Color.WHITE, 0.9f, 0.1f);
        // Style 7 mirrors the bottom-left quarter everywhere: no mark at all.
        ((ViewGroup) styles.getChildAt(7).findViewById(R.id.mainicon)).getChildAt(2).performClick();
        TestSupport.idle();
        assertPixel(Color.RED, 0.1f, 0.1f);
        ((ViewGroup) styles.getChildAt(0).findViewById(R.id.mainicon)).getChildAt(2).performClick();
        TestSupport.idle();
        assertPixel(Color.WHITE, 0.1f, 0.1f);
        assertPixel(Color.RED, 0.9f, 0.1f);
    }

    @Test
    public void blurSliderBlursTheBackgroundCopy() {
        click(R.id.iv_blur);
        SeekBar blur = (SeekBar) activity.findViewById(R.id.sb_blur);
        // setProgress does not call onStopTrackingTouch, so the test calls it to apply the blur.
        blur.setProgress(20);
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivBackgroundBlur)).getDrawable()).getBitmap();
        // The edge of the white mark, a quarter of the way across, is now a mix of white and red.
        int edge = background.getPixel(background.getWidth() / 4, background.getHeight() / 8);
        // Red has no green and white has 255, so a green channel strictly between 40 and 215 shows
        // the two blended rather than a sharp edge.
        assertTrue(Color.green(edge) > 40 && Color.green(edge) < 215);
    }

    @Test
    public void sizeSliderResizesThePhotoToEvenSidesCentred() {
        SeekBar size = (SeekBar) activity.findViewById(R.id.sb_size);
        // Progress 151 is expected to give a 152 px square, an even side, with the holder centred
        // across the square.
        size.setProgress(151);
        TestSupport.idle();
        View mode = modeView();
        View holder = (View) mode.getParent();
        assertEquals(152, mode.getWidth());
        assertEquals(152, mode.getHeight());
        assertEquals(activity.findViewById(R.id.rlMainALl).getWidth() / 2, holder.getLeft() + holder.getWidth() / 2);
    }

    @Test
    public void rotateAndFlipTurnTheShownPhoto() {
        // Turned 90 degrees clockwise, the top-left mark goes to the top right.
        click(R.id.iv_rotate);
        assertPixel(Color.WHITE, 0.9f, 0.1f);
        assertPixel(Color.RED, 0.1f, 0.1f);
        // The flip mirrors left to right, taking the mark back to the top left and leaving red at
        // the top right.
        click(R.id.iv_flip);
        assertPixel(Color.WHITE, 0.1f, 0.1f);
        assertPixel(Color.RED, 0.9f, 0.1f);
    }

    @Test
    public void filterBackgroundAndBorderLayTheirImagesOverThePhoto() throws Exception {
        // The filter and background panels both load into this first child; the border panel uses
        // the second.
        ViewGroup layer = stickerLayer();
        ImageView backgroundPhoto = (ImageView) layer.getChildAt(0);
        ImageView borderOverlay = (ImageView) layer.getChildAt(1);
        // Each panel pairs its fragment tag with the flipper child it shows.
        String[][] panels = {{"Filter", "2"}, {"background", "3"}};
        int[] menus = {R.id.iv_filter, R.id.iv_background};
        for (int i = 0; i < menus.length; i++) {
            click(menus[i]);
            assertEquals(Integer.parseInt(panels[i][1]), ((ViewFlipper) activity.findViewById(R.id.view_flipper_editor)).getDisplayedChild());
            // Item 1 loads an image at one-fifth opacity; item 0 then leaves a BitmapDrawable that
            // has no bitmap.
            TestSupport.clickItem(fragmentList(panels[i][0]), 1);
            TestSupport.awaitImage(backgroundPhoto);
            assertEquals(0.2f, backgroundPhoto.getAlpha(), 0.001f);
            TestSupport.clickItem(fragmentList(panels[i][0]), 0);
            assertNull(((BitmapDrawable) backgroundPhoto.getDrawable()).getBitmap());
        }

        click(R.id.iv_border);
        RecyclerView borders = (RecyclerView) activity.findViewById(R.id.recyclerView_Border);
        TestSupport.clickItem(borders, 1);
        TestSupport.awaitImage(borderOverlay);
        // The border is a frame: its colour shows at the square's edge.
        TestSupport.assertColour(((BitmapDrawable) borderOverlay.getDrawable()).getBitmap().getPixel(0, 0), square().getPixel(2, 2));
        TestSupport.clickItem(borders, 0);
        // Item 0 replaces the border with some other drawable, or with none.
        assertFalse(borderOverlay.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void emojiStickerScalesMovesTakesTheEditAndDeletes() {
        click(R.id.iv_emoji);
        TestSupport.clickItem(fragmentList("Emoji"), 0);
        // Index 2 follows the background and border images, so the new sticker is drawn above
        // both.
        View first = stickerLayer().getChildAt(2);
        assertTrue(first instanceof StickerView);
        // A 48 px emoji centred in the 320 px layer: corners at 136 and 184.
        assertEquals(0, Color.alpha(stickerPixel(first, 200, 160)));
        // Dragging the bottom-right corner from 184 to 208 grows the sticker about its centre at
        // 160. Its half-size goes from 24 to 48 and its corners to 112 and 208, so the point 200,
        // 160 now falls inside.
        touch(MotionEvent.ACTION_DOWN, 184, 184);
        touch(MotionEvent.ACTION_MOVE, 208, 208);
        touch(MotionEvent.ACTION_UP, 208, 208);
        assertTrue(Color.alpha(stickerPixel(first, 200, 160)) > 0);
        // Dragging from the centre at 160 to 100 moves the sticker 60 px left, to 52 through 148
        // across. The point at 200 is now outside and the point at 100 inside.
        touch(MotionEvent.ACTION_DOWN, 160, 160);
        touch(MotionEvent.ACTION_MOVE, 100, 160);
        touch(MotionEvent.ACTION_UP, 100, 160);
        assertEquals(0, Color.alpha(stickerPixel(first, 200, 160)));
        assertTrue(Color.alpha(stickerPixel(first, 100, 160)) > 0);

        // A second sticker takes the edit; a touch on the first takes it back. The delete
        // handles are red, left of the corner where the frame and the cross are white.
        TestSupport.clickItem(fragmentList("Emoji"), 1);
        // A new sticker again spans 136 to 184, so its red handle is drawn just left of its
        // top-left corner, at 128, 136.
        View second = stickerLayer().getChildAt(3);
        TestSupport.assertColour(Color.RED, stickerPixel(second, 128, 136));
        // The first sticker has lost the edit, so no handle is drawn left of its corner at 52,
        // 112.
        assertEquals(0, Color.alpha(stickerPixel(first, 44, 112)));
        // A tap at 80, 160 lands inside the first sticker, which spans 52 to 148, and selects it
        // again.
        touch(MotionEvent.ACTION_DOWN, 80, 160);
        touch(MotionEvent.ACTION_UP, 80, 160);
        TestSupport.assertColour(Color.RED, stickerPixel(first, 44, 112));
        assertFalse(Color.RED == stickerPixel(second, 128, 136));

        // The delete handle on the first sticker's top-left corner removes it.
        touch(MotionEvent.ACTION_DOWN, 52, 112);
        // The down event alone is enough to remove the sticker from the layer.
        assertEquals(-1, stickerLayer().indexOfChild(first));
    }

    @Test
    public void typedTextBecomesAStickerAndEmptyTextAddsNone() {
        click(R.id.iv_addtext);
        // The text panel is flipper child 6.
        assertEquals(6, ((ViewFlipper) activity.findViewById(R.id.view_flipper_editor)).getDisplayedChild());
        int before = stickerLayer().getChildCount();
        // With the text field empty, Add leaves the layer as it was.
        activity.findViewById(R.id.btnAddText).performClick();
        assertEquals(before, stickerLayer().getChildCount());
        ((EditText) activity.findViewById(R.id.etText)).setText("Hi");
        activity.findViewById(R.id.btnAddText).performClick();
        // The text sticker is appended after the children already in the layer.
        assertTrue(stickerLayer().getChildAt(before) instanceof StickerView);
    }

    @Test
    public void saveDrawsTheEditsIntoThePhotoAndDoneReturns() throws Exception {
        click(R.id.iv_border);
        // A border comes first, so that the saved photo's edge can be compared with what the
        // screen showed.
        TestSupport.clickItem((RecyclerView) activity.findViewById(R.id.recyclerView_Border), 1);
        TestSupport.awaitImage((ImageView) stickerLayer().getChildAt(1));
        // The border colour as the screen renders it, read before saving.
        int border = square().getPixel(2, 2);
        click(R.id.iv_addtext);
        ((EditText) activity.findViewById(R.id.etText)).setText("Hi");
        click(R.id.btnAddText);
        click(R.id.llSave);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Saving finishes through posted work, so the test loops until the label turns to Done.
        TestSupport.runUntil(() -> label().equals("Done"));

        // Saving overwrites the first photo's file, at the square's on-screen width.
        Bitmap saved = BitmapFactory.decodeFile(photos.get(0));
        assertEquals(activity.findViewById(R.id.rlMainALl).getWidth(), saved.getWidth());
        TestSupport.assertColour(border, saved.getPixel(2, 2));
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.llImageView)).getChildCount());
        // The stickers are in the photo now, so they leave the layer.
        for (int i = 0; i < stickerLayer().getChildCount(); i++) {
            assertFalse(stickerLayer().getChildAt(i) instanceof StickerView);
        }

        // With nothing left to save, the same button closes the editor with RESULT_OK.
        click(R.id.llSave);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAsksBeforeDiscardingAndResetReturnsToTheDefaultPanel() {
        click(R.id.iv_border);
        // The selected menu turns orange. resetEditor brings back the default panel, child 7, and
        // the plain square colour.
        assertEquals(activity.getResources().getColor(R.color.app_orange), menuColour(R.id.iv_border));
        activity.resetEditor();
        assertEquals(7, ((ViewFlipper) activity.findViewById(R.id.view_flipper_editor)).getDisplayedChild());
        assertEquals(activity.getResources().getColor(R.color.app_square), menuColour(R.id.iv_border));
        // Back asks before discarding, and yes closes the editor.
        click(R.id.llBackMain);
        assertEquals("Discard Changes ?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
