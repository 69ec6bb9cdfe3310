/* Stand-in for the usage tracker (no registry serves it, and the service is not rebuilt): each event is logged. */
package libs.usage.tracking.core.impl;

import android.content.Context;
import android.util.Log;

public class UsageTracker {
    private static final String TAG = "UsageTracker";

    public UsageTracker(Context context) {
    }

    public void onDownloadClick() {
        Log.i(TAG, "download_click");
    }

    public void onDownloadComplete() {
        Log.i(TAG, "download_complete");
    }
}
