/* Stand-in for the ad SDK (no registry serves it, and ads are not rebuilt): no ad network here, every load answers no fill. */
package com.mopub.common;

import android.content.Context;

public class MoPub {

    /**
     * Calls the listener at once, inside this call, where MoPub initializes in the background and
     * calls it later.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        listener.onInitializationFinished();
    }
}
