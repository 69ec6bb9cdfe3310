/* Stand-in for the ad SDK (no registry serves it, and ads are not rebuilt): no ad network here, every load answers no fill. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
