/*
 * Lets the user paste or receive a shared link, resolves it to a media file through two HTTP
 * requests, and downloads that file into the public Downloads folder while a progress dialog is
 * shown. The download button calls startDownload, which validates the text; processLink then opens
 * the dialog, fetchPage follows the shared link's redirect, and fetchVideoInfo reads the resulting
 * page to call downloadVideo or downloadImage. Each showProgressDialog call rebuilds the dialog's
 * view fields, and the progress and completion callbacks of the running download update those
 * fields. Interstitial ads can delay the download, open and back actions through three boolean
 * flags that onInterstitialDismissed reads. onResume auto-fills the link field from the clipboard,
 * and a successful download clears the clipboard so the same link is not pasted again.
 */
package com.example.videodownloader.tik.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.example.videodownloader.tik.network.ApiService;
import com.example.videodownloader.tik.network.RetrofitFactory;
import com.example.videodownloader.tik.utils.BaseApp;
import com.example.videodownloader.tik.utils.LinkUtils;
import com.google.android.material.snackbar.Snackbar;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.prisha.pintrestdownloader.R;

import libs.downloader.DownloadError;
import libs.downloader.Downloader;
import libs.downloader.OnCancelListener;
import libs.downloader.OnDownloadListener;
import libs.downloader.OnPauseListener;
import libs.downloader.OnProgressListener;
import libs.downloader.OnStartListener;
import libs.downloader.Progress;
import libs.downloader.request.DownloadRequest;
import libs.usage.tracking.core.impl.UsageTracker;

import okhttp3.ResponseBody;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.nodes.Element;

import retrofit2.Response;

/**
 * Serves as its own interstitial listener, so loadInterstitialAd can register this activity and
 * the dismissal callback can resume a deferred action.
 */
public class PasteAndDownloadActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener {
    private ClipboardManager clipboardManager;
    EditText linkEditText;
    ImageButton pasteButton, backButton;
    Button downloadButton, openAllInOneButton, openButton;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar countDownProgress;
    private TextView countDownText;
    private TextView downloadingText;
    /**
     * Replaced on every showProgressDialog call; every failure and completion path dismisses it
     * only while it is showing and the activity is not finishing.
     */
    AlertDialog progressDialog;
    RelativeLayout progressLayout;


    private MoPubView bannerAdView;
    private MoPubView topBannerAdView;
    private MoPubInterstitial interstitialAd;

    /**
     * Records download button taps in onCreate's click listener and finished downloads in
     * showDownloadCompleteSnackbar.
     */
    private UsageTracker downloadTracker;


    public static String getFileNameFromUrl(String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Returns null for a null intent or when the extra is absent; both callers treat null and
     * empty alike through TextUtils.isEmpty.
     */
    private static String getShareUrl(Intent intent) {
        return intent != null ? intent.getStringExtra("EXTRA-SHARE-URL") : null;
    }

    /**
     * A package that is not found counts as disabled, so openPackage checks installation first to
     * tell the two toasts apart.
     */
    private static boolean isPackageEnabled(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo != null && applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Installed means the package manager can resolve the name at all, whether or not the app is
     * enabled.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    private void initViews() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        linkEditText = findViewById(R.id.etVideoLink);
        pasteButton = findViewById(R.id.imgBtnPaste);
        backButton = findViewById(R.id.btnBack);
        downloadButton = findViewById(R.id.btnVideoDownload);
        openAllInOneButton = findViewById(R.id.idOpenAllInOne);
        openButton = findViewById(R.id.btnOpen);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    /**
     * Hides the soft keyboard before leaving the screen; with no focused view getCurrentFocus
     * returns null, and the catch keeps that from stopping the launch.
     */
    private void openPinterestApp() {
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        openPackage(this, "com.pinterest");
    }

    /**
     * Has three outcomes: not installed shows one toast, installed but disabled shows another, and
     * only an installed, enabled package is launched through its launch intent.
     */
    public static void openPackage(Context context, String packageName) {
        if (!isPackageInstalled(context, packageName)) {
            Toast.makeText(context, "Pinterest is not installed.", Toast.LENGTH_SHORT).show();
        } else if (isPackageEnabled(context, packageName)) {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            Toast.makeText(context, "Pinterest is not enabled.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Stays on screen until dismissed; its action opens MyCreationActivity. It runs only from the
     * two success callbacks, so the tracker counts finished downloads here.
     */
    private void showDownloadCompleteSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Downloading Completed", Snackbar.LENGTH_INDEFINITE).setAction("VIEW", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PasteAndDownloadActivity.this, MyCreationActivity.class));
            }
        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
        downloadTracker.onDownloadComplete();
    }

    /**
     * Builds a new non-cancelable dialog and points the three progress fields at its views; it
     * does not show the dialog, which processLink does right after this call.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.lay_download_dialog, null);
        countDownProgress = view.findViewById(R.id.progressCountDown);
        countDownText = view.findViewById(R.id.tvCountDownDisplay);
        downloadingText = view.findViewById(R.id.tvDownloading);
        builder.setView(view);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        // Clears the window background so only the inflated layout is drawn.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        downloadingText.setText("Checking Urls...");
    }

    /**
     * Puts the first link found in the clipboard's first item into the field. If no link is
     * extracted, the whole clip text is used, and text that does not start with "http" leaves the
     * field untouched. With ignoreLastLink true, a link equal to the last downloaded one, ignoring
     * case, is also skipped.
     */
    private void pasteFromClipboard(boolean ignoreLastLink) {
        Log.d("PasteAndDownloadActivit", "pasteClip: ");
        if (clipboardManager != null) {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null && primaryClip.getItemCount() > 0 && primaryClip.getItemAt(0).getText() != null) {
                String link = primaryClip.getItemAt(0).getText().toString();
                ArrayList<String> links = LinkUtils.extractLinks(link);
                if (links.size() > 0) {
                    link = links.get(0);
                }
                if (!link.startsWith("http")) {
                    return;
                }
                // Skip the link that was downloaded last time
                if (!ignoreLastLink || !BaseApp.getInstance().getHelper().getLastDownloadedLink().equalsIgnoreCase(link)) {
                    setLinkText(link);
                }
            }
        }
    }

    private void setLinkText(String link) {
        linkEditText.setText(link);
    }

    /**
     * Creates the video folder and its hidden thumbnail subfolder under Downloads if they are
     * missing. It starts the thumbnail download without waiting for it, then downloads the video
     * itself, feeding progress into the dialog. On completion it indexes the file, stores the link
     * and resets the screen.
     */
    public void downloadVideo(String videoDownloadUrl, String thumbUrl, boolean fromPage) {

        File videoLocalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getResources().getString(R.string.app_name) + "/Videos/");
        if (!videoLocalDir.isDirectory()) {
            videoLocalDir.mkdirs();
        }
        File thumbLocalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getResources().getString(R.string.app_name) + "/Videos/.thumb");
        if (!thumbLocalDir.isDirectory()) {
            thumbLocalDir.mkdirs();
        }

        // Timestamped names keep successive downloads from overwriting each other.
        String videoFileName = "VIDEO_" + System.currentTimeMillis() + ".mp4";
        String thumbFileName = "/IMG_" + System.currentTimeMillis() + ".jpg";
        // processLink hid the progress bar while URLs were checked; it is shown again now that the
        // byte count will drive it.
        countDownProgress.setVisibility(View.VISIBLE);


        // Fire-and-forget: the thumbnail's success and failure are both ignored, so the video
        // download below proceeds either way.
        Downloader.download(thumbUrl, thumbLocalDir.getAbsolutePath(), thumbFileName).build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
            }

            @Override
            public void onError(DownloadError error) {
            }
        });

        // The request is built first so all listeners are attached before start is called.
        DownloadRequest downloader = Downloader.download(videoDownloadUrl, videoLocalDir.getAbsolutePath(), videoFileName).build();

        downloader.setOnStartListener(new OnStartListener() {
            @Override
            public void onStart() {
            }
        });

        downloader.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
            }
        });

        downloader.setOnCancelListener(new OnCancelListener() {

        });

        downloader.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Percent of bytes received, with a long multiply before the divide, e.g. 512 of
                // 2048 bytes gives 51200 / 2048 = 25.
                int i = (int) ((progress.currentBytes * 100L) / progress.totalBytes);
                downloadingText.setText("Downloading...");
                countDownProgress.setProgress(i);
                countDownText.setText(i + "%");
            }
        });
        downloader.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Rebuilds the saved file's path from the same folder and name passed to the
                // downloader.
                File destFile = new File(videoLocalDir.getAbsolutePath(), videoFileName);
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Asks the media scanner to index the new file and also sends the scan broadcast,
                // so galleries can list it.
                MediaScannerConnection.scanFile(PasteAndDownloadActivity.this, new String[]{destFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(destFile));
                PasteAndDownloadActivity.this.sendBroadcast(intent);
                Toast.makeText(PasteAndDownloadActivity.this, "Downloading Completed", Toast.LENGTH_SHORT).show();
                // Must run before the field is cleared below, since it reads the field;
                // pasteFromClipboard(true) later compares against this value.
                BaseApp.getInstance().getHelper().setLastDownloadedLink(linkEditText.getText().toString());
                BaseApp.getInstance().getHelper().recordDownload();
                linkEditText.setText("");
                countDownText.setText("");
                // Empties the clipboard so the delayed paste in onResume finds nothing to refill
                // the field with.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                showDownloadCompleteSnackbar();
            }

            @Override
            public void onError(DownloadError error) {
                // On failure the dialog is dismissed but the field keeps its link, so the user can
                // tap download again.
                Toast.makeText(PasteAndDownloadActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Asks for confirmation before opening the store listing; the positive button builds a market
     * URI for the package named in resources.
     */
    public void showRedirectToStoreDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.please_confirm));
        alertDialog.setMessage(getString(R.string.you_will_be_redirected_togoogle_play_store));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getString(R.string.all_in_one_download_package)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Loads the lower banner; any exception while binding or loading is printed and ignored. A
     * failed load hides progressLayout.
     */
    public void loadBannerAd() {
        try {
            bannerAdView = findViewById(R.id.adview);
            bannerAdView.setAdUnitId(getString(R.string.fbBanner_pastedownload));
            bannerAdView.setBannerAdListener(new MoPubView.BannerAdListener() {

                @Override
                public void onBannerLoaded(@NonNull MoPubView banner) {
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                }
            });
            bannerAdView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the top banner visible only after a successful load. Unlike loadBannerAd it has no try
     * block of its own; onCreate wraps both calls.
     */
    public void loadTopBannerAd() {
        topBannerAdView = findViewById(R.id.adviewTop);
        topBannerAdView.setAdUnitId(getString(R.string.fbBanner_pastedownload2));
        topBannerAdView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(@NonNull MoPubView banner) {
                topBannerAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                topBannerAdView.setVisibility(View.GONE);
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });

        topBannerAdView.loadAd();
    }


    /**
     * Checks run in order: network first, then a non-empty field, then the "http" prefix, which
     * "https" links also pass. Each failure ends with a toast, and only a link that passes all
     * three reaches processLink.
     */
    public void startDownload() {

        if (!LinkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please, Check Your Internet Connection!", Toast.LENGTH_SHORT).show();
        } else if (linkEditText.getText() != null && !linkEditText.getText().toString().equals("")) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Exceptions here, such as having no focused view, are swallowed so the download
                // still starts.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String urlToProcess = linkEditText.getText().toString();
            if (urlToProcess != null && !urlToProcess.equals("")) {
                if (urlToProcess.startsWith("http")) {
                    processLink(urlToProcess);
                } else {
                    Toast.makeText(this, "Please Insert Valid Link", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "Please Insert link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the package named in resources; onResume uses the result to choose the button's
     * label and action.
     */
    public boolean isAllInOneInstalled() {
        try {
            getPackageManager()
                    .getPackageInfo(getString(R.string.all_in_one_download_package), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call builds a new dialog, so the progress fields refer to the views of the dialog shown
     * here.
     */
    public void processLink(String url) {

        showProgressDialog();
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        countDownProgress.setProgress(0);
        downloadingText.setText("Checking Urls...");
        // INVISIBLE rather than GONE keeps the bar's space in the layout until the download method
        // shows it.
        countDownProgress.setVisibility(View.INVISIBLE);
        fetchPage(url);
    }

    /**
     * Builds a new interstitial each time; onInterstitialDismissed calls this again so the next
     * gated action has an ad loading.
     */
    void loadInterstitialAd() {
        interstitialAd = new MoPubInterstitial(this, getString(R.string.fbInterstitial_pastedownload));
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();
    }


    /**
     * When an ad is ready, exitAdPending is set and the ad is shown instead of finishing;
     * otherwise the activity finishes at once. Exceptions are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (interstitialAd != null && interstitialAd.isReady()) {
                exitAdPending = true;
                interstitialAd.show();
            } else {
                finish();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Set just before an interstitial is shown and read in onInterstitialDismissed; the two action
     * flags are cleared once their action has run.
     */
    boolean exitAdPending = false;
    boolean downloadAfterAd = false;
    boolean openAfterAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_paste_and_dwonload);

        // The tracker is created before any click listener can use it.
        downloadTracker = new UsageTracker(this);


        initViews();
        // Must be looked up before loadBannerAd runs, because that method's failure callback hides
        // this layout.
        progressLayout = findViewById(R.id.layProgress);

        // When ads are off, interstitialAd stays null and every gated button runs its action
        // directly.
        if (BaseApp.getInstance().getHelper().shouldShowAds()) {
            loadInterstitialAd();
        }


        // Fills the progress fields early; processLink replaces this dialog before any download
        // starts.
        showProgressDialog();


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With an ad ready, the download runs only after the ad is dismissed;
                    // otherwise it starts at once.
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        downloadAfterAd = true;
                        interstitialAd.show();
                    } else {
                        startDownload();
                    }
                } catch (Exception e) {

                }
                // Counted on every tap, whether the download starts now or after the ad.
                downloadTracker.onDownloadClick();


            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        openAfterAd = true;
                        interstitialAd.show();
                    } else {
                        openPinterestApp();
                    }
                } catch (Exception e) {

                }
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteFromClipboard(false);
            }
        });

        try {
            loadBannerAd();
            loadTopBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The launching intent's shared URL is used as is, while onNewIntent first extracts a link
        // from the shared text.
        String shareUrl = getShareUrl(getIntent());
        if (!TextUtils.isEmpty(shareUrl)) {
            setLinkText(shareUrl);
        }
    }

    /**
     * Releases all three ad views before the activity's own teardown.
     */
    @Override
    protected void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (topBannerAdView != null) {
            topBannerAdView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    /**
     * Once exitAdPending is set, this returns at once and runs no pending action or reload.
     * Otherwise it runs a deferred download or open, clears its flag and loads the next ad.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.d("Ads", "In onInterstitialDismissed");
        if (exitAdPending) {
            return;
        }
        if (downloadAfterAd) {
            startDownload();
            downloadAfterAd = false;
        }
        if (openAfterAd) {
            openPinterestApp();
            openAfterAd = false;
        }
        loadInterstitialAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String shareUrl = getShareUrl(intent);
        if (!TextUtils.isEmpty(shareUrl)) {
            ArrayList<String> links = LinkUtils.extractLinks(shareUrl);
            if (links.size() > 0) {
                shareUrl = links.get(0);
            }
            setLinkText(shareUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Waits 500 ms after resuming, then pastes with ignoreLastLink true, so a link that
            // was just downloaded is not filled in again.
            coordinatorLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pasteFromClipboard(true);
                }
            }, 500);
        } catch (Exception e) {
            e.getMessage();
        }


        // Re-checked on every resume, so installing or removing the package while away updates
        // both the label and the click action.
        if (isAllInOneInstalled()) {
            openAllInOneButton.setText(R.string.open_all_in_one_downloader);
            openAllInOneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getString(R.string.all_in_one_download_package));
                    startActivity(launchIntent);
                }
            });
        } else {
            openAllInOneButton.setText(R.string.install_all_in_one_downloader);
            openAllInOneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRedirectToStoreDialog();
                }
            });
        }

    }

    /**
     * First request: only a 301 or 302 response continues, by taking the Location header and
     * passing its pin URL and last path segment to fetchVideoInfo. Any other status, network
     * failure or parse error shows a toast and dismisses the dialog.
     */
    public void fetchPage(final String pageUrl) {

        ApiService apiService = RetrofitFactory.createRetrofit(this, false).create(ApiService.class);
        apiService.getPage(pageUrl).enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                Toast.makeText(PasteAndDownloadActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The shared link redirects to the pin page; drop everything from "/sent" on
                    if (response.code() == 302 || response.code() == 301) {
                        // A missing header makes split throw, which the catch below turns into a
                        // toast. Example: ".../pin/123/sent/?x" becomes ".../pin/123", and then
                        // the pin id "123".
                        String location = response.headers().get("Location");
                        String actualUrl = location.split("/sent")[0];

                        fetchVideoInfo(actualUrl, getFileNameFromUrl(actualUrl));
                    } else {
                        // A 200 or any other status is treated as an error here, so its message
                        // reaches the toast.
                        throw new Exception("HTTP " + response.code());
                    }

                } catch (Exception e) {
                    Toast.makeText(PasteAndDownloadActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }


            }
        });
    }


    /**
     * Second request: parses the page HTML and takes the first video tag's source and poster. If
     * that tag is missing, v is null and the inner catch reads the pin from the page's embedded
     * JSON instead, choosing the 720p video or, when videos is null, the original image.
     */
    public void fetchVideoInfo(String videoUrl, String pinId) {

        ApiService apiService = RetrofitFactory.createRetrofit(this, true).create(ApiService.class);
        apiService.getPage(videoUrl).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                Toast.makeText(PasteAndDownloadActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // The response body can be read only once, so it is parsed into a document
                        // right away.
                        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(response.body().string());
                        try {
                            Element v = document.select("video").first();
                            // Rewrites every "hls" to "720p" and ".m3u8" to ".mp4", e.g.
                            // ".../hls/x.m3u8" becomes ".../720p/x.mp4".
                            String videoDownloadUrl = v.attr("src").replace("hls", "720p").replace(".m3u8", ".mp4");
                            String thumbUrl = v.attr("poster");
                            downloadVideo(videoDownloadUrl, thumbUrl, true);

                        } catch (Exception e) {
                            // No video tag in the page: read the pin from the embedded page data
                            JSONObject jsonObject = new JSONObject(document.select("script[id=\"__PWS_DATA__\"]").first().data());
                            // pinId must match a key under pins exactly; a missing key throws
                            // JSONException, which the outer catch reports.
                            JSONObject pinJsonObject = jsonObject.getJSONObject("props").getJSONObject("initialReduxState").getJSONObject("pins").getJSONObject(pinId);

                            // A JSON null compares equal to Java null here, so a pin with videos
                            // set to null takes the image branch.
                            if (!pinJsonObject.get("videos").equals(null)) {
                                String actualUrl = String.valueOf(pinJsonObject.getJSONObject("videos").getJSONObject("video_list").getJSONObject("V_720P").get("url"));
                                String thumbUrl = String.valueOf(pinJsonObject.getJSONObject("videos").getJSONObject("video_list").getJSONObject("V_720P").get("thumbnail"));
                                downloadVideo(actualUrl, thumbUrl, true);
                            } else {
                                String actualUrl = String.valueOf(pinJsonObject.getJSONObject("images").getJSONObject("orig").get("url"));
                                Log.i("LOG", actualUrl);
                                downloadImage(actualUrl, "", false);
                            }
                        }
                    } else {
                        throw new Exception("HTTP " + response.code());
                    }

                } catch (Exception e) {
                    Toast.makeText(PasteAndDownloadActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }


    /**
     * Follows the same steps as downloadVideo but writes to the Images folder, with the extension
     * taken from the URL. Its completion path also stores the link, clears the field and
     * clipboard, and shows the snackbar.
     */
    public void downloadImage(final String imageUrl, String thumbUrl, boolean fromPage) {

        File imageLocalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getResources().getString(R.string.app_name) + "/Images/");
        if (!imageLocalDir.isDirectory()) {
            imageLocalDir.mkdirs();
        }
        File thumbLocalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + getResources().getString(R.string.app_name) + "/Images/.thumb");
        if (!thumbLocalDir.isDirectory()) {
            thumbLocalDir.mkdirs();
        }

        // The extension is taken from the URL's file name, so ".../ab/cd.jpg?x=1" becomes
        // "Image_<millis>.jpg".
        String imageFileName = "Image_" + System.currentTimeMillis() + "." + MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        String thumbFileName = "/IMG_" + System.currentTimeMillis() + ".jpg";
        // Shows the bar that processLink hid while URLs were checked.
        countDownProgress.setVisibility(View.VISIBLE);


        Downloader.download(thumbUrl, thumbLocalDir.getAbsolutePath(), thumbFileName).build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
            }

            @Override
            public void onError(DownloadError error) {
            }
        });


        // Built before its listeners are attached; start is called last.
        DownloadRequest downloader = Downloader.download(imageUrl, imageLocalDir.getAbsolutePath(), imageFileName).build();
        downloader.setOnStartListener(new OnStartListener() {
            @Override
            public void onStart() {
            }
        });

        downloader.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
            }
        });

        downloader.setOnCancelListener(new OnCancelListener() {

        });

        downloader.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Same percentage as the video path, e.g. 300 of 1200 bytes gives 25.
                int i = (int) ((progress.currentBytes * 100L) / progress.totalBytes);
                downloadingText.setText("Downloading...");
                countDownProgress.setProgress(i);
                countDownText.setText(i + "%");
            }
        });
        downloader.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                File destFile = new File(imageLocalDir.getAbsolutePath(), imageFileName);
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MediaScannerConnection.scanFile(PasteAndDownloadActivity.this, new String[]{destFile.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(destFile));
                PasteAndDownloadActivity.this.sendBroadcast(intent);
                Toast.makeText(PasteAndDownloadActivity.this, "Downloading Completed", Toast.LENGTH_SHORT).show();
                // Saved before the field is cleared on the next lines, so the value is the link
                // just downloaded.
                BaseApp.getInstance().getHelper().setLastDownloadedLink(linkEditText.getText().toString());
                BaseApp.getInstance().getHelper().recordDownload();
                linkEditText.setText("");
                countDownText.setText("");
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                showDownloadCompleteSnackbar();
            }

            @Override
            public void onError(DownloadError error) {
                Toast.makeText(PasteAndDownloadActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                if (!PasteAndDownloadActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }


}
