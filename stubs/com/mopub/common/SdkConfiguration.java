/* Stand-in for the ad SDK (no registry serves it, and ads are not rebuilt): no ad network here, every load answers no fill. */
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

    public static class Builder {

        /**
         * The ad unit id here and the log level below are dropped, and build returns an empty
         * configuration; MoPub's builder keeps both for initialization.
         */
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
