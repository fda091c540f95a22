/*
 * Runs the slideshow editor end to end under Robolectric: it prepares frames from three generated
 * photos, encodes them with ffmpeg, plays the result and re-encodes when a tab changes a setting.
 * setUp makes the photos, registers media for the shadows and sets one second per photo. start()
 * launches the editor and drives the looper until the preview plays; every test except the
 * music-list and no-ffmpeg ones calls it first. Encoded files are checked with TestSupport.probe,
 * and reencoded() waits for the preview to move to a new file. The static fields of App carry
 * frame duration, frame bitmaps and transition type between editor and tests.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.PreviewVideoActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.TestSupport;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.AudioEntity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.VideoEntity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.music.MusicActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.App;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.widget.StickerView;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.FileStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ProbingRetriever.class)
public class SlideshowEditorTest {
    /**
     * Paths of the generated photos; the editor tab must pass this same list on.
     */
    private ArrayList<String> photos;
    private VideoEditorMainActivity activity;
    /**
     * The preview; its shadow reports the path of the video now shown, which changes with each
     * encode.
     */
    private VideoView videoView;

    @Before
    public void setUp() throws Exception {
        photos = TestSupport.makePhotos(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos"),
                640, 480, 300, 500, 400, 400);
        // After this, every source reports a 6 s length; the progress test depends on that.
        TestSupport.registerMedia();
        // One second a photo keeps the encodes short.
        App.frameDuration = 1f;
    }

    /** Starts the editor as the app's start does and runs it until the preview plays. */
    private void start() throws Exception {
        start(true);
    }

    /**
     * cropped is sent as isCropped; start() with no argument always asks for cropped frames.
     */
    private void start(boolean cropped) throws Exception {
        activity = Robolectric.buildActivity(VideoEditorMainActivity.class, new Intent()
                .putExtra("photo_id_list", photos).putExtra("isCropped", cropped)).setup().get();
        videoView = (VideoView) activity.findViewById(R.id.videoView);
        // Frame preparation and encoding run on past setup, so the looper is driven until the
        // preview plays.
        TestSupport.runUntil(() -> videoView.isPlaying());
    }

    @Test
    public void startPreparesFramesEncodesAndPlaysTheSlideshow() throws Exception {
        start();

        // Each frame is cropped to the preview's size, then scaled to 800 on its long side.
        Bitmap frame = BitmapFactory.decodeFile(FileStorage.getFramesDir() + "/0.jpg");
        assertEquals(videoView.getWidth(), frame.getWidth());
        assertEquals(videoView.getHeight(), frame.getHeight());
        // One bitmap per photo is kept in App.
        assertEquals(3, App.frameBitmaps.size());
        assertEquals(800, App.frameBitmaps.get(1).getWidth());

        String video = shadowOf(videoView).getVideoPath();
        assertEquals("h264", TestSupport.probe(video, "stream=codec_name"));
        // Three photos at one second each gives 3.0 s, within 0.05 s.
        assertEquals(3.0, Double.parseDouble(TestSupport.probe(video, "format=duration")), 0.05);
        assertTrue(activity.findViewById(R.id.iv_play_status).isShown());
    }

    @Test
    public void uncroppedPhotosKeepTheirShapeWithTheLongSideScaledTo800() throws Exception {
        start(false);
        // Long side to 800 with the ratio kept: 640 by 480 times 1.25 is 800 by 600, 300 by 500
        // times 1.6 is 480 by 800, and 400 by 400 doubles. 4 px is allowed for rounding.
        int[][] sizes = {{800, 600}, {480, 800}, {800, 800}};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i][0], App.frameBitmaps.get(i).getWidth(), 4);
            assertEquals(sizes[i][1], App.frameBitmaps.get(i).getHeight(), 4);
        }
    }

    @Test
    public void ffmpegProgressShowsTheTimeDoneAsPercentOfThePreview() throws Exception {
        start();
        String video = shadowOf(videoView).getVideoPath();
        // The preview reports its length once prepared: 6 s, as registered for every source.
        MediaPlayer prepared = new MediaPlayer();
        // A player prepared on the same file hands its length to the preview's prepared listener;
        // the percent is measured against that length.
        prepared.setDataSource(video);
        prepared.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(prepared);

        // Mixing runs ffmpeg over the slide video and a generated tone, and its progress appears
        // in the progress dialog.
        activity.mixAudioIntoVideo(video, TestSupport.makeTone(activity.getCacheDir()));
        List<String> shown = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Runs posted tasks one at a time and reads the percent after each, so that passing values
        // are caught before later ones replace them. The loop gives up after 20 s.
        while (!shown.contains("50%") && System.currentTimeMillis() < end) {
            // While nothing is queued, the loop sleeps briefly and polls again instead of
            // spinning.
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            // The dialog may have no view until it is shown, so null is skipped.
            View percent = activity.progressDialog.getView();
            if (percent != null) {
                shown.add(((TextView) percent.findViewById(R.id.tvPercent)).getText().toString());
            }
        }
        // ffmpeg's last line reports time=00:00:03.00 of the 3 s video.
        assertTrue(shown.toString(), shown.contains("50%"));
        // Drains what the mix left queued, so it does not run into the next test.
        TestSupport.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** The overlays over the preview: the theme overlay is child 0, the filter overlay child 1. */
    private ImageView overlay(int index) {
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.rlMain)).getChildAt(index);
    }

    private int displayedPanel() {
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper_editor)).getDisplayedChild();
    }

    /** Waits for the encode that the last action started, and returns the new video. */
    private String reencoded(String before) throws Exception {
        // A new path alone is not enough: the preview must also be playing it before the test goes
        // on.
        TestSupport.runUntil(() -> !before.equals(shadowOf(videoView).getVideoPath()) && videoView.isPlaying());
        return shadowOf(videoView).getVideoPath();
    }

    @Test
    public void themeTabLaysAThemeOverThePreviewAndNoneClearsIt() throws Exception {
        start();
        click(R.id.rlTheme);
        // The theme tab shows flipper child 0 and uses the border list for its themes.
        assertEquals(0, displayedPanel());
        RecyclerView themes = (RecyclerView) activity.findViewById(R.id.recyclerView_Border);
        // Item 3 loads a theme image into overlay 1; item 0 takes it off, leaving no bitmap
        // drawable.
        TestSupport.clickItem(themes, 3);
        TestSupport.awaitImage(overlay(1));
        TestSupport.clickItem(themes, 0);
        assertFalse(overlay(1).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void filterTabLaysAFilterAtOneFifthAndNoneClearsIt() throws Exception {
        start();
        click(R.id.rlFilter);
        assertEquals(2, displayedPanel());
        RecyclerView filters = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("Filter").getView();
        // Filter item 2 loads into overlay 0 at one-fifth opacity; None leaves a BitmapDrawable
        // that has no bitmap.
        TestSupport.clickItem(filters, 2);
        TestSupport.awaitImage(overlay(0));
        assertEquals(0.2f, overlay(0).getAlpha(), 0.001f);
        TestSupport.clickItem(filters, 0);
        assertNull(((BitmapDrawable) overlay(0).getDrawable()).getBitmap());
    }

    @Test
    public void musicTabPlaysADeviceOrBundledTrackFromItsOffsetAndCancels() throws Exception {
        start();
        click(R.id.rlMusic);
        assertEquals(1, displayedPanel());
        // Add Music opens MusicActivity, and the test feeds back its result by hand with a
        // generated tone.
        click(R.id.btnAddMusic);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("audio_select",
                new AudioEntity(TestSupport.makeTone(activity.getCacheDir()), "Tone", "1 KB")));
        TestSupport.idle();
        assertEquals("Tone", ((TextView) activity.findViewById(R.id.tvMusicTitle)).getText().toString());
        // The picked track plays at once.
        assertTrue(activity.audioPlayer.isPlaying());

        // The offset slider restarts the track there with the preview.
        SeekBar offset = (SeekBar) activity.findViewById(R.id.sbMusic);
        // Progress is in milliseconds. 2500 shows as 00:02, whole seconds only, and the player is
        // expected within 150 ms of 2.5 s.
        offset.setProgress(2500);
        TestSupport.idle();
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals(2500, activity.audioPlayer.getCurrentPosition(), 150);

        // A bundled track from the music list, then "None".
        ListView tracks = (ListView) activity.getSupportFragmentManager().findFragmentByTag("Music").getView();
        // Position 1 is a bundled track, Dummy; position 0 is None, which leaves the player null.
        tracks.performItemClick(null, 1, 1);
        TestSupport.idle();
        assertEquals("Dummy", ((TextView) activity.findViewById(R.id.tvMusicTitle)).getText().toString());
        assertTrue(activity.audioPlayer.isPlaying());
        tracks.performItemClick(null, 0, 0);
        assertNull(activity.audioPlayer);
        // Without a track the slider only moves the start time.
        offset.setProgress(1000);
        // 1000 ms shows as 00:01.
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.tvStartTime)).getText().toString());

        // Reselect opens the picker again. The cancel button then drops the track and brings back
        // Add Music.
        click(R.id.llReselectMusic);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("audio_select", new AudioEntity(TestSupport.makeTone(activity.getCacheDir()), "Tone", "1 KB")));
        click(R.id.ivCancelMusic);
        assertNull(activity.audioPlayer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddMusic).getVisibility());
    }

    @Test
    public void musicActivityListsTheDeviceAudioAndReturnsThePick() throws Exception {
        String tone = TestSupport.makeTone(RuntimeEnvironment.getApplication().getCacheDir());
        // Registers a MediaStore provider that holds one audio entry, the only row the list should
        // show.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new TestSupport.DeviceAudio(tone, "Device tone"));
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        // The list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) music.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(music.isFinishing());
        // The pick comes back under audio_select as a serializable AudioEntity carrying the row's
        // path and title.
        AudioEntity pick = (AudioEntity) shadowOf(music).getResultIntent().getSerializableExtra("audio_select");
        assertEquals(tone, pick.getPath());
        assertEquals("Device tone", pick.getTitle());
    }

    @Test
    public void editorTabOpensThePhotoEditorAndItsResultEncodesAgain() throws Exception {
        start();
        String before = shadowOf(videoView).getVideoPath();
        click(R.id.rlEditor);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the same photo list; a RESULT_OK from it must start a new encode.
        assertEquals(photos, editor.getSerializableExtra("photo_id_list"));
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        reencoded(before);
    }

    @Test
    public void durationTabEncodesAgainWithTheChosenSeconds() throws Exception {
        start();
        click(R.id.rlDuration);
        assertEquals(8, displayedPanel());
        SeekBar duration = (SeekBar) activity.findViewById(R.id.sbFrameDuration);
        // The slider starts at 4. Progress 1 means 1.5 s a photo, applied on release, which
        // setProgress alone does not trigger.
        assertEquals(4, duration.getProgress());
        duration.setProgress(1);
        shadowOf(duration).getOnSeekBarChangeListener().onStopTrackingTouch(duration);
        assertEquals("1.5s", ((TextView) activity.findViewById(R.id.tvDurationFrame)).getText().toString());
        assertEquals(1.5f, App.frameDuration, 0f);
        String video = reencoded(shadowOf(videoView).getVideoPath());
        // Three photos at 1.5 s each gives 4.5 s.
        assertEquals(4.5, Double.parseDouble(TestSupport.probe(video, "format=duration")), 0.05);
    }

    @Test
    public void effectTabSetsTheTransitionAndEncodesAgain() throws Exception {
        start();
        click(R.id.rlEffect);
        assertEquals(9, displayedPanel());
        // Each effect button with the transition number it should set in App; None is 0 and comes
        // last, so the loop ends on no transition.
        int[][] effects = {{R.id.llFade, 1}, {R.id.llRotate, 2}, {R.id.llSlide, 3}, {R.id.llNone, 0}};
        for (int[] effect : effects) {
            // The path is taken before each click, so each step waits for its own encode.
            String before = shadowOf(videoView).getVideoPath();
            click(effect[0]);
            assertEquals(effect[1], App.transitionType);
            reencoded(before);
        }
    }

    @Test
    public void playStatusPausesAndResumesThePreview() throws Exception {
        start();
        // The play-status button toggles the preview between pause and play.
        click(R.id.iv_play_status);
        assertFalse(videoView.isPlaying());
        click(R.id.iv_play_status);
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void saveWithMusicMixesItInCopiesTheResultAndOpensThePreview() throws Exception {
        start();
        // Selects a bundled asset track directly by its file name.
        activity.onAssetMusicSelected("calm_tone.m4a");
        click(R.id.llSave);
        // Saving encodes and mixes, then starts the preview screen and finishes; the looper runs
        // until then.
        TestSupport.runUntil(() -> activity.isFinishing());

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        VideoEntity saved = (VideoEntity) preview.getSerializableExtra("extra.video.entity");
        assertTrue(saved.getPath().startsWith(FileStorage.getOutputDir()));
        // Probe prints one stream type per line, here a video stream and an audio stream.
        assertEquals("video\naudio", TestSupport.probe(saved.getPath(), "stream=codec_type"));

        // The preview screen plays the saved file named by the entity it was given.
        PreviewVideoActivity player = Robolectric.buildActivity(PreviewVideoActivity.class, preview).setup().get();
        assertEquals(saved.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void saveWithoutMusicCopiesTheSlideVideo() throws Exception {
        start();
        click(R.id.llSave);
        TestSupport.runUntil(() -> activity.isFinishing());
        VideoEntity saved = (VideoEntity) shadowOf(activity).getNextStartedActivity().getSerializableExtra("extra.video.entity");
        // With no track, the saved file has only the video stream.
        assertEquals("video", TestSupport.probe(saved.getPath(), "stream=codec_type"));
    }

    @Test
    public void backAsksBeforeDiscarding() throws Exception {
        start();
        // The editor stays open while the question is shown; yes closes it.
        click(R.id.llBackMain);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUsableFfmpegShowsNotSupportedAndOkCloses() throws Exception {
        // Points ffmpeg at a missing file; the finally block clears the property so it does not
        // reach later tests.
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try {
            activity = Robolectric.buildActivity(VideoEditorMainActivity.class,
                    new Intent().putExtra("photo_id_list", photos)).setup().get();
        } finally {
            System.clearProperty("ffmpeg.path");
        }
        // No start() here: with no usable ffmpeg the editor shows the not-supported dialog rather
        // than a preview.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.device_not_supported), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textPanelShowsAndTypedTextBecomesAStickerOnThePreview() throws Exception {
        start();
        activity.showTextPanel();
        TestSupport.idle();
        // Here the text panel is flipper child 7, and its field must be on screen.
        assertEquals(7, displayedPanel());
        EditText text = (EditText) activity.findViewById(R.id.etText);
        assertTrue(text.isShown());
        ViewGroup canvas = (ViewGroup) activity.findViewById(R.id.rlMain);
        int before = canvas.getChildCount();
        // Empty text adds no sticker. After typing, Add appends one at the end of the preview
        // layer.
        activity.addTextSticker(text);
        assertEquals(before, canvas.getChildCount());
        text.setText("Hello");
        activity.findViewById(R.id.btnAddText).performClick();
        assertTrue(canvas.getChildAt(before) instanceof StickerView);
    }
}
