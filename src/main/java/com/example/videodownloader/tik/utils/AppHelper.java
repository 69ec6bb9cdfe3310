/*
 * Stores the last link and a download count in a private preferences file named after the package.
 * Callers read and change them only through these methods, not through the keys.
 */
package com.example.videodownloader.tik.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps in the app's SharedPreferences the last downloaded link and the count of completed
 * downloads; ads are shown once a download has been recorded.
 */
public class AppHelper {
    private static final String LAST_DOWNLOADED_LINK = "last_downloaded_link";
    private static final String DOWNLOAD_COUNT = "download_count";

    private final SharedPreferences preferences;

    public AppHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getLastDownloadedLink() {
        // Gives an empty string when no link was ever saved.
        return preferences.getString(LAST_DOWNLOADED_LINK, "");
    }

    public void setLastDownloadedLink(String link) {
        preferences.edit().putString(LAST_DOWNLOADED_LINK, link).apply();
    }

    public void recordDownload() {
        // Reads the count, 0 if it is missing, and writes it back plus one, so a first download
        // stores 1.
        preferences.edit().putInt(DOWNLOAD_COUNT, preferences.getInt(DOWNLOAD_COUNT, 0) + 1).apply();
    }

    public boolean shouldShowAds() {
        // Only zero versus positive matters: 0 gives false, and 1 or more gives true.
        return preferences.getInt(DOWNLOAD_COUNT, 0) > 0;
    }
}
