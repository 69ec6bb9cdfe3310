/* Stand-in for the ad SDK (no registry serves it, and ads are not rebuilt): no ad network here, every load answers no fill. */
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    private InterstitialAdListener listener;

    /**
     * The activity and the ad unit id are ignored.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails with NO_FILL before load returns, where MoPub requests an ad over the network and
     * reports later; with no listener set, nothing happens.
     */
    public void load() {
        if (listener != null) {
            listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    /** Never ready: no ad is ever loaded. */
    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    /**
     * Only drops the listener, since there is no ad to release.
     */
    public void destroy() {
        listener = null;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
