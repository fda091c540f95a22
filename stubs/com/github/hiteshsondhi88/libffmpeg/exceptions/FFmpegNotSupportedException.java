package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for the ffmpeg library's "ffmpeg is not supported on this device" exception.
 */
public class FFmpegNotSupportedException extends Exception {
}
