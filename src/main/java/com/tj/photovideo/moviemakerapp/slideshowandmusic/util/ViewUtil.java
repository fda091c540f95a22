/*
 * Static helpers that read the screen width from the context's display metrics and build and show
 * a two-button confirmation dialog.
 */
package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Screen size and dialog helpers.
 */
public class ViewUtil {

    public static int getScreenWidth(Context context) {
        // The width is in raw pixels, not dp, as the resources' current display metrics give it.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A dialog whose positive button runs the listener and whose "No" button only closes it.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive,
                                         DialogInterface.OnClickListener listener) {
        // show() builds and displays the dialog at once, and nothing is returned for the caller to
        // dismiss it later.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This button only dismisses the dialog, so the caller's listener never
                        // hears of a "No".
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
