/*
 * Runs downloads end to end against a local MockWebServer. A short link redirects to a pin page,
 * the page or its embedded JSON names the media, and the app saves the media under
 * Download/<app_name>. Each test gets a fresh server whose dispatcher logs every requested path,
 * so assertions can check both the saved files and which URLs were fetched. Downloads finish on
 * other threads and post back, so waitFor alternates running the main looper with short sleeps
 * until a condition holds.
 */
package com.example.videodownloader.tik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.videodownloader.tik.utils.BaseApp;
import com.example.videodownloader.tik.utils.VideoLinkResolver;
import com.prisha.pintrestdownloader.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The pin pages and files are served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * A thread-safe list, because the server's threads append to it while the test thread reads
     * it.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                requested.add(path);
                // Points at port 1 on the loopback, not at this server, so following it fails as a
                // request: this is failure case 6.
                if (path.equals("/short/6")) {
                    return new MockResponse().setResponseCode(301).setHeader("Location", "http://127.0.0.1:1/pin/6/sent/");
                }
                if (path.equals("/short/7")) {
                    return page("not a redirect");
                }
                // Every other short link answers 302 to its pin on this server, with extra path
                // and a query: /short/1 gives .../pin/1/sent/?x=1. The cases below match only
                // /pin/1, and the first test asserts that /pin/1 was requested, so the app must
                // cut the Location down to /pin/<id> before fetching it.
                if (path.startsWith("/short/")) {
                    return new MockResponse().setResponseCode(302)
                            .setHeader("Location", server.url("/pin/" + path.substring(7) + "/sent/?x=1"));
                }
                switch (path) {
                    case "/pin/1":
                        // The src is an HLS playlist, which this server answers with 404. The
                        // first test expects /720p/v.mp4 to be fetched, so the app has to turn
                        // this src into the 720p MP4 path. The poster is saved as the thumbnail.
                        return page("<video src=\"" + server.url("/hls/v.m3u8") + "\" poster=\"" + server.url("/poster.jpg") + "\"></video>");
                    case "/pin/2":
                        // Has no video, only an original image, given in the page's JSON rather
                        // than in a video tag.
                        return page(pinData("2", "{\"videos\":null,\"images\":{\"orig\":{\"url\":\"" + server.url("/orig.png") + "\"}}}"));
                    case "/pin/3":
                        return page(pinData("3", "{\"videos\":{\"video_list\":{\"V_720P\":{\"url\":\"" + server.url("/data.mp4")
                                + "\",\"thumbnail\":\"" + server.url("/data.jpg") + "\"}}}}"));
                    case "/pin/4":
                        // The page names a video, but its file answers 404: the failed-transfer
                        // case.
                        return page("<video src=\"" + server.url("/gone.mp4") + "\"></video>");
                    case "/pin/5":
                        // Has neither a video tag nor page data.
                        return page("<p>nothing here</p>");
                    case "/720p/v.mp4": case "/poster.jpg": case "/orig.png": case "/data.mp4": case "/data.jpg":
                        // Media answer with a short text body, because the tests check file names
                        // and counts, not content.
                        return new MockResponse().setBody("bytes of " + path);
                    default:
                        // Anything else, including /hls/v.m3u8 and /pin/8, answers 404.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
    }

    private static MockResponse page(String body) {
        return new MockResponse().setBody("<html><body>" + body + "</body></html>");
    }

    /**
     * Wraps one pin's JSON in the __PWS_DATA__ script, at props.initialReduxState.pins.<id>.
     */
    private static String pinData(String pinId, String pin) {
        return "<script id=\"__PWS_DATA__\" type=\"application/json\">{\"props\":{\"initialReduxState\":{\"pins\":{\""
                + pinId + "\":" + pin + "}}}}</script>";
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Tries up to 500 rounds of 20 ms, about ten seconds, each first running queued main-thread
     * work; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Resolves to Download/<app_name>/<name>, the same place MyCreationActivity reads.
     */
    private File folder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.app_name) + "/" + name);
    }

    private static String[] files(File folder, String prefix) {
        String[] names = folder.list((dir, name) -> name.startsWith(prefix));
        // list gives null for a missing folder, which is read here as no files.
        return names != null ? names : new String[0];
    }

    /**
     * Opens the paste screen, enters the short link for pinId, taps download and waits for the
     * progress dialog to close. The dialog must close on failure as well as on success, or the
     * failure test hangs here and fails.
     */
    private PasteAndDownloadActivity download(String pinId) throws InterruptedException {
        PasteAndDownloadActivity activity = Robolectric.buildActivity(PasteAndDownloadActivity.class).setup().get();
        activity.linkEditText.setText(server.url("/short/" + pinId).toString());
        activity.downloadButton.performClick();
        // The dialog must be up straight after the click, before any network answer.
        assertTrue(activity.progressDialog.isShowing());
        waitFor(() -> !activity.progressDialog.isShowing());
        return activity;
    }

    @Test
    public void videoPageIsDownloadedWithItsThumbnailAndTheSnackbarOpensMyCreations() throws Exception {
        String link = server.url("/short/1").toString();
        PasteAndDownloadActivity activity = download("1");
        // The thumbnail may land after the dialog closes, so it gets its own wait.
        waitFor(() -> files(folder("Videos/.thumb"), "IMG_").length == 1);

        // The short link, the pin page, the rewritten video and the poster were all fetched.
        assertTrue(requested.containsAll(Arrays.asList("/short/1", "/pin/1", "/720p/v.mp4", "/poster.jpg")));
        assertEquals(1, files(folder("Videos"), "VIDEO_").length);
        assertEquals(100, ((ProgressBar) activity.progressDialog.findViewById(R.id.progressCountDown)).getProgress());
        // After success both the field and the clipboard are emptied, so the same link is not
        // offered again.
        assertEquals("", activity.linkEditText.getText().toString());
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("", clip.getItemAt(0).getText().toString());
        assertEquals(link, BaseApp.getInstance().getHelper().getLastDownloadedLink());
        // True because the download was counted.
        assertTrue(BaseApp.getInstance().getHelper().shouldShowAds());

        // Lets the Snackbar posted on completion appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading Completed", snackbarText.getText().toString());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageDataGivesTheImageOrTheVideoOfThePin() throws Exception {
        // An image pin is saved with the Image_ prefix and the .png extension of its source URL.
        download("2");
        assertTrue(requested.contains("/orig.png"));
        String[] images = files(folder("Images"), "Image_");
        assertEquals(1, images.length);
        assertTrue(images[0].endsWith(".png"));

        // A video found only in page data is fetched together with its thumbnail and saved as one
        // video.
        download("3");
        assertTrue(requested.containsAll(Arrays.asList("/data.mp4", "/data.jpg")));
        assertEquals(1, files(folder("Videos"), "VIDEO_").length);
    }

    @Test
    public void failedTransferPageWithoutDataFailedRequestAndErrorStatusToastAndCloseTheDialog() throws Exception {
        // 7: the short link answers 200 instead of a redirect; 8: the pin page answers 404.
        for (String pinId : new String[]{"4", "5", "6", "7", "8"}) {
            // Each failure must add exactly one toast, counted from the total before its download.
            int toasts = ShadowToast.shownToastCount();
            download(pinId);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        // Case 4 did reach the file, yet no case left a video behind.
        assertTrue(requested.contains("/gone.mp4"));
        assertEquals(0, files(folder("Videos"), "VIDEO_").length);
    }

    @Test
    public void fetchRedirectSavesTheVideoOrImageScansItAndPostsTheCompletionNotification() throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The resolver works without the activity; notification 101 marks completion.
        new VideoLinkResolver(context).fetchRedirect(server.url("/short/1").toString());
        waitFor(() -> shadowOf(notifications).getNotification(101) != null);

        String[] videos = files(folder("Videos"), "VIDEO_");
        assertEquals(1, videos.length);
        // The saved file is handed to the media scanner by its full path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder("Videos"), videos[0]).getPath()));
        assertNull(shadowOf(notifications).getNotification(100));
        // The task's "Downloading Start" toast may come before or after this one.
        assertTrue(ShadowToast.showedToast("Download Completed"));
        // Tapping the completion notification opens MyCreationActivity.
        Intent open = shadowOf(shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(MyCreationActivity.class.getName(), open.getComponent().getClassName());

        new VideoLinkResolver(context).fetchRedirect(server.url("/short/2").toString());
        // Images saved this way take the Img_ prefix, not the activity's Image_.
        waitFor(() -> files(folder("Images"), "Img_").length == 1);
        File image = new File(folder("Images"), files(folder("Images"), "Img_")[0]);
        // The scan can come after the file appears, hence a second wait.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(image.getPath()));

        new VideoLinkResolver(context).fetchRedirect(server.url("/short/4").toString());
        // A failing transfer toasts the exception's text, which carries the status and the URL.
        waitFor(() -> ShadowToast.showedToast("java.io.IOException: HTTP 404 for " + server.url("/gone.mp4")));
    }

    @Test
    public void myCreationsListsTheSavedVideosAndImages() throws Exception {
        // Puts one thumbnail, one video and one image on disk. The list must show the two media
        // files, video first, and leave the thumbnail out.
        assertTrue(folder("Videos/.thumb").mkdirs());
        assertTrue(new File(folder("Videos/.thumb"), "IMG_1.jpg").createNewFile());
        assertTrue(new File(folder("Videos"), "VIDEO_1.mp4").createNewFile());
        assertTrue(folder("Images").mkdirs());
        assertTrue(new File(folder("Images"), "Image_2.png").createNewFile());

        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // The ListView set as content view is the only child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("VIDEO_1.mp4", list.getAdapter().getItem(0));
        assertEquals("Image_2.png", list.getAdapter().getItem(1));
    }
}
