/*
 * Application subclass that sets up process-wide state at startup. MultiDex is installed as the
 * base context is attached. Then onCreate publishes the application through the static instance,
 * creates an AppHelper, registers the default notification channel, starts the MoPub SDK and
 * starts an update check. UpdateNotifier and VideoDownloadTask post on that same channel. Code
 * reaching the helper through getInstance().getHelper() gets a result only after onCreate has run.
 */
package com.example.videodownloader.tik.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.prisha.pintrestdownloader.R;

public class BaseApp extends Application {


    /**
     * Assigned only in onCreate, so getInstance() returns null until the system has created the
     * application.
     */
    public static BaseApp instance = null;
    AppHelper helper;


    public static BaseApp getInstance() {
        return instance;
    }
    /**
     * The callback body is empty, so nothing follows when SDK initialization finishes.
     */
    private SdkInitializationListener createSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {

            }
        };
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Done here, before onCreate, so classes in secondary dex files can load by the time
        // onCreate runs.
        MultiDex.install(this);
    }
    public AppHelper getHelper() {
        return helper;
    }

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = getString(R.string.default_notification_channel_id);
            CharSequence name = getString(R.string.default_notification_channel_name);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        helper = new AppHelper(this);

        // The channel must exist before anything posts to it, so this comes before the update
        // check below.
        createNotificationChannel();

        // Set up the Mopub SDK at initialization
        SdkConfiguration.Builder sdkConfigurationBuilder = new SdkConfiguration.Builder(getString(R.string.fbBanner_setting));

        sdkConfigurationBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
        MoPub.initializeSdk(this,
                sdkConfigurationBuilder.build(),
                createSdkListener());

        // Runs last because an available update is reported as a notification on the channel
        // created above.
        UpdateChecker.checkForUpdate(this);
    }


}
