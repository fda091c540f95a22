package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's binary-load handler (known here only by its shrunk name).
 */
public interface k {

    /** The ffmpeg binary can't run here. */
    void c();
}
