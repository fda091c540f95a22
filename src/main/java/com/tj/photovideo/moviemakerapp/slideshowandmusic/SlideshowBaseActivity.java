package com.tj.photovideo.moviemakerapp.slideshowandmusic;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.tj.photovideo.moviemakerapp.slideshowandmusic.callback.FrameRenderCallback;
import com.tj.photovideo.moviemakerapp.slideshowandmusic.callback.TaskCallback;

/**
 * Base of the editor screens: view hooks the screens override, background tasks, and the
 * progress dialog shown while frames are rendered.
 */
public class SlideshowBaseActivity extends FragmentActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View view) {
    }

    /**
     * Hook for the screens that look up their views.
     */
    public void findViews() {
    }

    /**
     * Hook for the screens that look up and bind their views.
     */
    public void bindViews() {
    }

    /**
     * Hook for the screens that return to their default panel.
     */
    public void resetEditor() {
    }

    /**
     * A FrameRenderCallback's onRender runs off the main thread. onComplete then runs on the main
     * thread, for every callback.
     */
    public void runTask(final TaskCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (callback instanceof FrameRenderCallback) {
                    ((FrameRenderCallback) callback).onRender(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                callback.onComplete();
            }
        }.execute();
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, "Please wait...", true, false);
        } else {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes a written file known to the media store, so galleries show the new content.
     */
    public void handleSavedFile(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    public void finishSave() {
        hideProgress();
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
    }
}
