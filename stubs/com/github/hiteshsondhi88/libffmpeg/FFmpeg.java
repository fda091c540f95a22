package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ffmpeg library's runner. The served library ships ffmpeg builds for Android
 * devices, which can't run here, so this one runs the machine's ffmpeg: the system property
 * "ffmpeg.path" names it, "ffmpeg" on the PATH by default.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private AsyncTask<Void, String, Boolean> runningCommand;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    private static String binary() {
        return System.getProperty("ffmpeg.path", "ffmpeg");
    }

    /**
     * Checks that the binary runs; the handler's onFailure() is called when it doesn't.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        try {
            Process process = new ProcessBuilder(binary(), "-version").redirectErrorStream(true).start();
            if (process.waitFor() != 0) {
                handler.onFailure();
            }
        } catch (IOException | InterruptedException ex) {
            handler.onFailure();
        }
    }

    /**
     * Runs ffmpeg with the arguments off the main thread. Only one command runs at a time.
     */
    public void execute(final String[] command, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (runningCommand != null && runningCommand.getStatus() != AsyncTask.Status.FINISHED) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        runningCommand = new AsyncTask<Void, String, Boolean>() {
            private final StringBuilder output = new StringBuilder();

            @Override
            protected void onPreExecute() {
                handler.onStart();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                List<String> args = new ArrayList<>();
                args.add(binary());
                args.addAll(Arrays.asList(command));
                try {
                    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        publishProgress(line);
                    }
                    return process.waitFor() == 0;
                } catch (IOException | InterruptedException ex) {
                    output.append(ex);
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(String... lines) {
                handler.onProgress(lines[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            }
        }.execute();
    }
}
