package com.tj.photovideo.moviemakerapp.slideshowandmusic.model;

import java.io.Serializable;

/**
 * An audio track: its file path, title and size text. Travels in intents.
 */
public class AudioEntity implements Serializable {
    private String path;
    private String title;
    private String size;

    public AudioEntity(String path, String title, String size) {
        this.path = path;
        this.title = title;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
