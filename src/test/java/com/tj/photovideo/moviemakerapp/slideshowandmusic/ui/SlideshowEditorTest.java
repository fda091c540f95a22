package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.VideoView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.TestSupport;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.system.App;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.util.FileStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SlideshowEditorTest {
    private ArrayList<String> photos;
    private VideoEditorMainActivity activity;
    private VideoView videoView;

    @Before
    public void setUp() throws Exception {
        photos = TestSupport.makePhotos(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos"),
                640, 480, 300, 500, 400, 400);
        TestSupport.registerMedia();
        // One second a photo keeps the encodes short.
        App.frameDuration = 1f;
    }

    /** Starts the editor as the app's start does and runs it until the preview plays. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(VideoEditorMainActivity.class,
                new Intent().putExtra("photo_id_list", photos)).setup().get();
        videoView = (VideoView) activity.findViewById(R.id.videoView);
        TestSupport.runUntil(() -> videoView.isPlaying());
    }

    @Test
    public void startPreparesFramesEncodesAndPlaysTheSlideshow() throws Exception {
        start();

        // Each frame is cropped to the preview's size, then scaled to 800 on its long side.
        Bitmap frame = BitmapFactory.decodeFile(FileStorage.getFramesDir() + "/0.jpg");
        assertEquals(videoView.getWidth(), frame.getWidth());
        assertEquals(videoView.getHeight(), frame.getHeight());
        assertEquals(3, App.frameBitmaps.size());
        assertEquals(800, App.frameBitmaps.get(1).getWidth());

        String video = shadowOf(videoView).getVideoPath();
        assertEquals("h264", TestSupport.probe(video, "stream=codec_name"));
        assertEquals(3.0, Double.parseDouble(TestSupport.probe(video, "format=duration")), 0.05);
        assertTrue(activity.findViewById(R.id.iv_play_status).isShown());
    }
}
