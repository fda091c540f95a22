/*
 * Builds the music tab's list each time its view is made. The list holds one "None" row, then the
 * file names found in the background_music asset folder, then the titles of the device audio from
 * MusicActivity.loadDeviceAudio. A tap maps the row back to its source and calls the matching
 * method on the listener given to setListener. That listener must be set before any tap. If the
 * asset folder cannot be listed, view creation fails with a RuntimeException.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.R;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.AudioEntity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.music.MusicActivity;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter.TextStickerPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The slideshow editor's music tab: "None", the tracks bundled in assets/background_music, then
 * the device's audio. A tap reports the choice to the listener.
 */
public class MusicFragment extends Fragment {

    /**
     * Takes the music choices. Only its three audio methods are called from this fragment.
     */
    private TextStickerPanel.OnTextStickerListener listener;

    public void setListener(TextStickerPanel.OnTextStickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String[] bundled;
        try {
            // Each entry is a plain file name inside background_music and is passed on unchanged.
            bundled = getResources().getAssets().list("background_music");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Loaded once per view. Taps index into this same list, so row positions stay aligned with
        // it.
        final List<AudioEntity> device = MusicActivity.loadDeviceAudio(getActivity());

        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.music_none));
        for (String name : bundled) {
            rows.add(name);
        }
        for (AudioEntity track : device) {
            rows.add(track.getTitle());
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows: 0 is None, 1..bundled.length the bundled files, then device tracks.
                // With 2 bundled files, row 3 is the first device track.
                if (position == 0) {
                    // Row 0 clears any chosen music.
                    listener.onAudioRemoved();
                } else if (position <= bundled.length) {
                    // Subtracting 1 skips the None row, so row 1 gives bundled[0].
                    listener.onAssetMusicSelected(bundled[position - 1]);
                } else {
                    // With 3 bundled files, row 5 gives device.get(5 - 1 - 3), which is
                    // device.get(1).
                    listener.onAudioSelected(device.get(position - 1 - bundled.length));
                }
            }
        });
        return listView;
    }
}
