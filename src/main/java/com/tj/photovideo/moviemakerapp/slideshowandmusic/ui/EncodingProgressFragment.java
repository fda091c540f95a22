package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;

/**
 * The export progress dialog: a bar and a percentage while ffmpeg writes the video. It cannot be
 * cancelled; the activity dismisses it when the command finishes.
 */
public class EncodingProgressFragment extends DialogFragment {

    private ProgressBar progressBar;
    private TextView percentText;
    // Kept for the view: ffmpeg's first lines can arrive right after show(), before the view exists.
    private int progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_encoding_progress, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.pbEncoding);
        percentText = (TextView) view.findViewById(R.id.tvPercent);
        setProgress(progress);
        return view;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(this.progress);
            percentText.setText(this.progress + "%");
        }
    }
}
