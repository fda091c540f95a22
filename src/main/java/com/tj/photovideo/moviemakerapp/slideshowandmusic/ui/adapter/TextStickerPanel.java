package com.tj.photovideo.moviemakerapp.slideshowandmusic.ui.adapter;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.model.AudioEntity;

/**
 * The slideshow editor's panel callbacks: music choices from MusicFragment and the text panel.
 */
public class TextStickerPanel {

    public interface OnTextStickerListener {
        void onAudioSelected(AudioEntity music);

        void onAssetMusicSelected(String filename);

        void onAudioRemoved();

        void showTextPanel();
    }
}
