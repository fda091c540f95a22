package com.tj.photovideo.moviemakerapp.slideshowandmusic.player;

import android.media.MediaPlayer;
import android.view.Surface;

/**
 * Thin wrapper over the MediaPlayer that plays the preview video.
 */
public class PlayerController {
    private final MediaPlayer player;

    public PlayerController(MediaPlayer player) {
        this.player = player;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /** Position in ms. */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** Length in ms. */
    public int getDuration() {
        return player.getDuration();
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }
}
