package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

/**
 * Builds ffmpeg argument lists.
 */
public class FfmpegCommandBuilder {

    /**
     * Muxes the audio, from startSeconds on and looped, under the video. The video stream is
     * copied, the audio is encoded to AAC and the output ends with the video.
     */
    public static String[] buildAddAudioCommand(String video, String audio, String output, String startSeconds) {
        return new String[]{"-y", "-i", video, "-ss", startSeconds, "-stream_loop", "-1", "-i", audio,
                "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-shortest", output};
    }
}
