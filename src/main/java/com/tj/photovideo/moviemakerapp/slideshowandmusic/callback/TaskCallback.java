package com.tj.photovideo.moviemakerapp.slideshowandmusic.callback;

/**
 * Called on the main thread once a task run by SlideshowBaseActivity.runTask has finished.
 */
public interface TaskCallback {
    void onComplete();
}
