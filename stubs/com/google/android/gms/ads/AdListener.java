package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad listener.
 */
public abstract class AdListener {

    /** The ad was closed. */
    public abstract void onAdClosed();
}
