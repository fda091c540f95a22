package com.github.hiteshsondhi88.libffmpeg.a;

/**
 * Stand-in for the ffmpeg library's "ffmpeg is not supported on this device" exception (known
 * here only by its shrunk name).
 */
public class b extends Exception {
}
