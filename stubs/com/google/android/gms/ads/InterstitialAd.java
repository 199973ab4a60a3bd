/*
 * Stand-in for Google's Mobile Ads SDK: no server is reached. Each request is filled at once:
 * loadAd reports onAdLoaded on the main thread, and show reports onAdClosed there right away.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {

    private final Handler mMainHandler;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Ignored here; the real SDK needs it before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        mMainHandler.post(() -> {
            mLoaded = true;
            mListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mMainHandler.post(() -> mListener.onAdClosed());
    }
}
