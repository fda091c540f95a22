package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad listener (known here only by its shrunk name).
 */
public abstract class a_2 {

    /** The ad was closed. */
    public abstract void c();
}
