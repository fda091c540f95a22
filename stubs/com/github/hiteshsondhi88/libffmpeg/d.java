package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the ffmpeg library's command handler (known here only by its shrunk name). Every
 * call comes on the main thread.
 */
public interface d {

    /** The command started. */
    void a();

    /** One line of ffmpeg's output. */
    void b(String message);

    /** The command succeeded; its whole output. */
    void a(String message);

    /** The command failed; its whole output. */
    void c(String message);

    /** The command ended, after a(String) or c(String). */
    void b();
}
