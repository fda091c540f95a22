package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's full-screen ad. No ad ever loads, so isLoaded stays false and
 * the listener is never called.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        // No ad ever shows, so the listener is never called and needn't be kept.
    }

    public void loadAd(AdRequest request) {
        // No ad network here: nothing loads.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never reached while isLoaded is false.
    }
}
