/* Stand-in for the ad SDK (no registry serves it, and ads are not rebuilt): no ad network here, every load answers no fill. */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View, where MoPub's MoPubView is a FrameLayout that holds the ad, so nothing is ever
 * drawn here.
 */
public class MoPubView extends View {
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad unit id is ignored.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports NO_FILL to the listener before returning, where MoPub loads an ad asynchronously;
     * without a listener it does nothing.
     */
    public void loadAd() {
        if (listener != null) {
            listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public void destroy() {
        listener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
