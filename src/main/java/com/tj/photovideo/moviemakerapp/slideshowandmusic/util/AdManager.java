package com.tj.photovideo.moviemakerapp.slideshowandmusic.util;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows a full-screen ad before an action when one is loaded. The action's code is kept, so the
 * ad listener can run the action once the ad is closed.
 */
public class AdManager {
    private final InterstitialAd interstitialAd;
    private int pendingAction;

    public AdManager(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        reloadAd();
    }

    public void setAdListener(AdListener listener) {
        interstitialAd.setAdListener(listener);
    }

    /**
     * Returns true only when an ad was shown; the caller then waits for the listener instead of
     * running the action itself.
     */
    public boolean showAdForAction(int action) {
        pendingAction = action;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    public void reloadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public int getPendingAction() {
        return pendingAction;
    }
}
