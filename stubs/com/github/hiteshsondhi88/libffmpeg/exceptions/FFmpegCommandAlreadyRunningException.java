package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for the ffmpeg library's "a command is already running" exception.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
}
