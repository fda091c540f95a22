/*
 * Lets the user pick a track from the device's audio. onCreate loads the tracks through
 * loadDeviceAudio and shows their titles in a plain ListView in the same order. A tap returns the
 * AudioEntity at that position as a RESULT_OK result and closes the screen. loadDeviceAudio is
 * static and also feeds MusicFragment, so both screens list device tracks in the same title order.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.AudioEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's audio files; a tap returns the chosen track as the "audio_select" extra.
 */
public class MusicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // titles is built from tracks in order, so a tapped row position indexes straight into
        // tracks.
        final List<AudioEntity> tracks = loadDeviceAudio(this);
        List<String> titles = new ArrayList<>();
        for (AudioEntity track : tracks) {
            titles.add(track.getTitle());
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AudioEntity is Serializable, so the whole track rides in the result intent as an
                // extra.
                setResult(RESULT_OK, new Intent().putExtra("audio_select", tracks.get(position)));
                finish();
            }
        });
        setContentView(listView);
    }

    /**
     * Reads the audio files MediaStore knows of. Sizes read as megabytes with one decimal, so
     * 1258291 bytes becomes "1.2 MB". A null cursor (no media provider) means no tracks.
     */
    public static List<AudioEntity> loadDeviceAudio(Context context) {
        List<AudioEntity> tracks = new ArrayList<>();
        // The projection order makes column 0 the file path, 1 the title and 2 the size in bytes.
        // Rows come sorted by title.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE},
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return tracks;
        }
        while (cursor.moveToNext()) {
            // The float division keeps the fraction until the one-decimal format rounds it.
            // Locale.US keeps the decimal point a dot on every device.
            String size = String.format(Locale.US, "%.1f MB", cursor.getLong(2) / (1024f * 1024f));
            tracks.add(new AudioEntity(cursor.getString(0), cursor.getString(1), size));
        }
        // The cursor is closed only after every row has been copied out.
        cursor.close();
        return tracks;
    }
}
