/*
 * Plays one saved video: it reads the VideoEntity from the launching intent, shows its name in the
 * title text and starts the VideoView on its file path at once.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.VideoEntity;

/**
 * Plays the saved slideshow video passed as the "extra.video.entity" extra, with its name.
 */
public class PreviewVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);
        // Callers must put a VideoEntity under this key, or video is null and getName below
        // throws.
        VideoEntity video = (VideoEntity) getIntent().getSerializableExtra("extra.video.entity");

        ((TextView) findViewById(R.id.tvVideoName)).setText(video.getName());
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setVideoPath(video.getPath());
        videoView.start();
    }
}
