package com.tj.photovideo.moviemakerapp.slideshowandmusic.callback;

/**
 * A task with work of its own: onRender runs off the main thread, then onComplete runs on it.
 */
public interface FrameRenderCallback extends TaskCallback {
    void onRender(boolean saveFrame);
}
