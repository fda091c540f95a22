package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders on external storage, each created when asked for, and file copies.
 */
public class FileStorage {
    private static final String ROOT_FOLDER = "SlideshowMaker";

    private static String getDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER + "/" + name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The prepared frames, named 0.jpg, 1.jpg and so on. */
    public static String getFramesDir() {
        return getDir("frames");
    }

    /** Slide videos and mixes in progress. */
    public static String getTempVideoDir() {
        return getDir("temp");
    }

    /** Saved videos. */
    public static String getOutputDir() {
        return getDir("output");
    }

    /** Music copied out of the assets. */
    public static String getAudioDir() {
        return getDir("audio");
    }

    /**
     * Copies src to dest. A failed copy is only logged; callers check that dest exists.
     */
    public static void copyFile(String src, String dest) {
        try {
            copy(new FileInputStream(src), dest);
        } catch (IOException e) {
            AppLogger.log("Copy failed: " + e);
        }
    }

    public static void copyAsset(Resources resources, String assetPath, String dest) throws IOException {
        copy(resources.getAssets().open(assetPath), dest);
    }

    private static void copy(InputStream in, String dest) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void clearTempFiles() {
        clearDirectory(getTempVideoDir());
    }

    /**
     * Deletes the files directly inside the folder.
     */
    public static void clearDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
