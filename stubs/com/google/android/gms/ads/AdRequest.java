package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad request. It carries nothing, since no ad ever loads.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
