package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ads library's start-up entry. It only logs, since no ad ever loads.
 */
public class MobileAds {

    public static void initialize(Context context) {
        Log.i("Ads", "Ads stand-in: no ads are loaded");
    }
}
