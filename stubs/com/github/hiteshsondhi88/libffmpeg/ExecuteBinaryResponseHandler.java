package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's command handler. Every call comes on the main
 * thread.
 */
public interface ExecuteBinaryResponseHandler {

    /** The command started. */
    void onStart();

    /** One line of ffmpeg's output. */
    void onProgress(String message);

    /** The command succeeded; its whole output. */
    void onSuccess(String message);

    /** The command failed; its whole output. */
    void onFailure(String message);

    /** The command ended, after onSuccess or onFailure. */
    void onFinish();
}
