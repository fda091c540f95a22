/*
 * Holds one saved video's record: id, creation time, file path, display name and length, each
 * filled in through its own setter. Being Serializable, it travels whole as an intent extra,
 * though only time, path and name can be read back.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.model;

import java.io.Serializable;

/**
 * A saved video. Travels in intents to PreviewVideoActivity.
 */
public class VideoEntity implements Serializable {
    private int id;
    private long createdTime;
    private String path;
    private String name;
    private long duration;

    public void setId(int id) {
        this.id = id;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * PreviewVideoActivity passes this path to VideoView.setVideoPath.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
