package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ads library's start-up entry (known here only by its shrunk name). It only
 * logs, since no ad ever loads.
 */
public class h {

    public static void a(Context context) {
        Log.i("Ads", "Ads stand-in: no ads are loaded");
    }
}
