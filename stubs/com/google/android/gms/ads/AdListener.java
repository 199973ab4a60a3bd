/*
 * Stand-in for Google's Mobile Ads SDK: the ad service is not rebuilt here. The methods are the
 * callbacks that the app overrides; they do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
