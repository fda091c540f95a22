package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's binary-load handler.
 */
public interface LoadBinaryResponseHandler {

    /** The ffmpeg binary can't run here. */
    void onFailure();
}
