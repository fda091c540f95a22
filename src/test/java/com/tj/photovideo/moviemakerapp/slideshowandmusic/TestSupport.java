package com.tj.photovideo.moviemakerapp.slideshowandmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The device's part for the tests: photos on storage, media the players know, and the main
 * looper run until the app has done its work.
 */
public class TestSupport {

    /** Writes JPEG photos of the given sizes (width, height pairs), each its own colour. */
    public static ArrayList<String> makePhotos(File dir, int... sizes) throws IOException {
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < sizes.length / 2; i++) {
            Bitmap photo = Bitmap.createBitmap(sizes[2 * i], sizes[2 * i + 1], Bitmap.Config.ARGB_8888);
            photo.eraseColor(colours[i % colours.length]);
            // A white mark in the top-left quarter shows how the photo is turned.
            Paint mark = new Paint();
            mark.setColor(Color.WHITE);
            new Canvas(photo).drawRect(0, 0, photo.getWidth() / 4, photo.getHeight() / 4, mark);
            File file = new File(dir, "photo_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /** Fails unless the colours agree within the little that JPEG and scaling change. */
    public static void assertColour(int expected, int actual) {
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 24) {
                throw new AssertionError(String.format("expected #%08X but was #%08X", expected, actual));
            }
        }
    }

    /** Every audio source plays for 6 s, as the bundled and made tracks do. */
    public static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(6000, 0);
            }
        });
    }

    /** A 6 s tone, as a track on the device would be. */
    public static String makeTone(File dir) throws Exception {
        String path = new File(dir, "tone.m4a").getAbsolutePath();
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=330:duration=6",
                "-c:a", "aac", path).inheritIO().start().waitFor();
        return path;
    }

    /** The device's media store, holding one audio file. */
    public static class DeviceAudio extends ContentProvider {
        private final String path;
        private final String title;

        public DeviceAudio(String path, String title) {
            this.path = path;
            this.title = title;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path, title, new File(path).length()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's metadata reader: the duration of a file is what ffprobe reads in it. */
    @Implements(MediaMetadataRetriever.class)
    public static class ProbingRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            try {
                long millis = Math.round(Double.parseDouble(probe(uri.getPath(), "format=duration")) * 1000);
                addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(millis));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.setDataSource(context, uri);
        }
    }

    /** Lets 100 ms of the main looper's clock pass, so posted work and layout run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void clickItem(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Waits for the image loader, which decodes off the main thread, to fill the view. */
    public static void awaitImage(ImageView view) throws Exception {
        runUntil(() -> view.getDrawable() instanceof BitmapDrawable);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done is true or 60 s pass. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** ffprobe's value for an entry, e.g. "stream=codec_name" or "format=duration". */
    public static String probe(String path, String entry) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry,
                "-of", "default=nw=1:nk=1", path).start();
        String text;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder all = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                all.append(line).append('\n');
            }
            text = all.toString().trim();
        }
        process.waitFor();
        return text;
    }
}
