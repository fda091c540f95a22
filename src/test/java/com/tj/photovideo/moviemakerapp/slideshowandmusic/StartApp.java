package com.tj.photovideo.moviemakerapp.slideshowandmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.VideoEditorMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the app as the README says: VideoEditorMainActivity with the photos of -Dphotos (comma
 * separated; with none, three photos it makes), run until the slideshow is encoded. Prints the
 * video's path and size. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String given = System.getProperty("photos", "");
        ArrayList<String> photos = given.isEmpty()
                ? TestSupport.makePhotos(new File("target/start/photos"), 640, 480, 300, 500, 400, 400)
                : new ArrayList<>(Arrays.asList(given.split(",")));
        Intent intent = new Intent().putExtra("photo_id_list", photos);
        VideoEditorMainActivity activity = Robolectric.buildActivity(VideoEditorMainActivity.class, intent).setup().get();
        final VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        TestSupport.runUntil(() -> shadowOf(videoView).getVideoPath() != null);

        File video = new File("target/start/slideshow.mp4");
        video.getParentFile().mkdirs();
        Files.copy(new File(shadowOf(videoView).getVideoPath()).toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Slideshow video: " + video.getAbsolutePath() + " (" + video.length() + " bytes)");
    }
}
