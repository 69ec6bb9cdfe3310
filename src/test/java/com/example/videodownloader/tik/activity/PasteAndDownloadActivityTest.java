/*
 * Tests the paste screen's controls one at a time, without network transfers. It covers how the
 * link field is filled from the clipboard, share intents and resumes, and what the download and
 * open buttons check first. It also covers how the other-downloader button follows installed
 * packages, and how actions queued behind an interstitial run once it is dismissed. install
 * registers fake packages in the shadow package manager, so launch intents resolve without a
 * device.
 */
package com.example.videodownloader.tik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.example.videodownloader.tik.utils.BaseApp;
import com.prisha.pintrestdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasteAndDownloadActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup drives create, start and resume, so work done at resume has run before the test looks.
     */
    private ActivityController<PasteAndDownloadActivity> start(Intent intent) {
        return Robolectric.buildActivity(PasteAndDownloadActivity.class, intent).setup();
    }

    private PasteAndDownloadActivity start() {
        return start(new Intent(context, PasteAndDownloadActivity.class)).get();
    }

    /**
     * Replaces the primary clip with plain text, which both paste and resume read.
     */
    private void setClip(String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private static String text(PasteAndDownloadActivity activity) {
        return activity.linkEditText.getText().toString();
    }

    /**
     * Registers the package together with a MAIN/LAUNCHER activity, since
     * getLaunchIntentForPackage looks for exactly that; the package alone would give no launch
     * intent.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void launcherOpensUnderBaseAppAndFailedBannersHideTheirPlaces() {
        // Starts from the manifest's launch intent, as the system would, so the application class
        // is the one the manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PasteAndDownloadActivity activity = start(launch).get();

        assertTrue(activity.getApplication() instanceof BaseApp);
        assertNotNull(BaseApp.getInstance().getHelper());
        // The notification channel must exist by the time the first screen is up.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(context.getString(R.string.default_notification_channel_id)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnVideoDownload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layProgress).getVisibility());
        // The banner gets no fill, and its view is then GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.adviewTop).getVisibility());
    }

    @Test
    public void pasteTakesTheFirstLinkAndResumeSkipsTheLastDownloadedOne() {
        ActivityController<PasteAndDownloadActivity> controller = start(new Intent(context, PasteAndDownloadActivity.class));
        PasteAndDownloadActivity activity = controller.get();

        // Only the first of the two links is pasted.
        setClip("look at https://pin.it/abc and https://pin.it/def");
        activity.pasteButton.performClick();
        assertEquals("https://pin.it/abc", text(activity));

        activity.linkEditText.setText("");
        // Text without a link leaves the field as it was.
        setClip("no link at all");
        activity.pasteButton.performClick();
        assertEquals("", text(activity));

        // Resume pastes from the clipboard after a delay, hence the 500 ms of idling. A link equal
        // to the last downloaded one is skipped, while a new one is taken.
        BaseApp.getInstance().getHelper().setLastDownloadedLink("https://pin.it/abc");
        setClip("https://pin.it/abc");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", text(activity));

        setClip("https://pin.it/xyz");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("https://pin.it/xyz", text(activity));
    }

    @Test
    public void sharedLinkFillsTheFieldAsItIsAndANewIntentCutsItToItsLink() {
        // On create the shared text goes into the field unchanged, while a new intent keeps only
        // the link found in it.
        ActivityController<PasteAndDownloadActivity> controller = start(new Intent(context, PasteAndDownloadActivity.class)
                .putExtra("EXTRA-SHARE-URL", "see https://pin.it/abc"));
        assertEquals("see https://pin.it/abc", text(controller.get()));

        controller.newIntent(new Intent(context, PasteAndDownloadActivity.class).putExtra("EXTRA-SHARE-URL", "see https://pin.it/def"));
        assertEquals("https://pin.it/def", text(controller.get()));
    }

    @Test
    public void downloadChecksTheNetworkAndTheLinkFirst() {
        PasteAndDownloadActivity activity = start();
        // Keeps the current network so it can be restored after simulating none.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The checks run in order: first the network, then the empty field, then a link without a
        // scheme, which is rejected as invalid. None of them opens the progress dialog.
        activity.downloadButton.performClick();
        assertEquals("Please, Check Your Internet Connection!", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        activity.downloadButton.performClick();
        assertEquals("Please Insert link", ShadowToast.getTextOfLatestToast());

        activity.linkEditText.setText("pin.it/abc");
        activity.downloadButton.performClick();
        assertEquals("Please Insert Valid Link", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void openButtonToastsWhenThePinAppIsMissingAndElseLaunchesIt() {
        PasteAndDownloadActivity activity = start();
        // With no pin app installed the button only toasts; once the app is installed, it starts
        // that package's launch activity.
        activity.openButton.performClick();
        assertEquals("Pinterest is not installed.", ShadowToast.getTextOfLatestToast());

        install("com.pinterest");
        activity.openButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pinterest", started.getComponent().getPackageName());
    }

    @Test
    public void allInOneButtonFollowsWhetherThePackageIsInstalled() {
        ActivityController<PasteAndDownloadActivity> controller = start(new Intent(context, PasteAndDownloadActivity.class));
        PasteAndDownloadActivity activity = controller.get();
        String allInOne = context.getString(R.string.all_in_one_download_package);

        assertEquals(context.getString(R.string.install_all_in_one_downloader), activity.openAllInOneButton.getText().toString());
        activity.openAllInOneButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + allInOne, store.getDataString());

        install(allInOne);
        // The label is refreshed on resume, so the pause and resume cycle picks up the new
        // install.
        controller.pause().resume();
        assertEquals(context.getString(R.string.open_all_in_one_downloader), activity.openAllInOneButton.getText().toString());
        activity.openAllInOneButton.performClick();
        assertEquals(allInOne, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void dismissedInterstitialRunsTheQueuedActionOnceUnlessBackWasPressed() {
        // A recorded download turns ads on, so the activity creates its interstitial.
        BaseApp.getInstance().getHelper().recordDownload();
        PasteAndDownloadActivity activity = start();
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));

        // No interstitial is ever ready here, so the download is checked at once.
        activity.downloadButton.performClick();
        assertEquals("Please Insert link", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // With both actions queued, one dismissal runs each once. Download toasts for the empty
        // field and open toasts for the missing app, so the count goes from 1 to 3. The flags are
        // then cleared, so a second dismissal adds nothing.
        activity.downloadAfterAd = true;
        activity.openAfterAd = true;
        activity.onInterstitialDismissed(null);
        assertFalse(activity.downloadAfterAd);
        assertFalse(activity.openAfterAd);
        assertEquals(3, ShadowToast.shownToastCount());
        activity.onInterstitialDismissed(null);
        assertEquals(3, ShadowToast.shownToastCount());

        // While an exit ad is pending, dismissal runs no queued action and leaves the flag set.
        activity.exitAdPending = true;
        activity.downloadAfterAd = true;
        activity.onInterstitialDismissed(null);
        assertTrue(activity.downloadAfterAd);
        assertEquals(3, ShadowToast.shownToastCount());

        // Back then finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
