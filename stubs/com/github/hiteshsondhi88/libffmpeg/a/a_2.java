package com.github.hiteshsondhi88.libffmpeg.a;

/**
 * Stand-in for the ffmpeg library's "a command is already running" exception (known here only by
 * its shrunk name).
 */
public class a_2 extends Exception {
}
