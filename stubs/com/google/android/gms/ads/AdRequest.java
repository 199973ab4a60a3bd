/*
 * Stand-in for Google's Mobile Ads SDK: an ad request carries nothing, since no server is asked.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
