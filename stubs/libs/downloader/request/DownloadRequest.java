/* Small working replacement for the download library that the app imports (no registry serves it): called members only. */
package libs.downloader.request;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import libs.downloader.DownloadError;
import libs.downloader.OnCancelListener;
import libs.downloader.OnDownloadListener;
import libs.downloader.OnPauseListener;
import libs.downloader.OnProgressListener;
import libs.downloader.OnStartListener;
import libs.downloader.Progress;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One transfer of url into dirPath/fileName with okhttp3 on a background thread. The listeners
 * are called on the main thread: onStart, onProgress while bytes arrive and the length is known,
 * then onDownloadComplete, or onError for any failure.
 */
public class DownloadRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartListener onStartListener;
    private OnProgressListener onProgressListener;

    public DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public void setOnStartListener(OnStartListener listener) {
        onStartListener = listener;
    }

    public void setOnPauseListener(OnPauseListener listener) {
        // Nothing here pauses a transfer.
    }

    public void setOnCancelListener(OnCancelListener listener) {
        // Nothing here cancels a transfer.
    }

    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    public void start(final OnDownloadListener listener) {
        new Thread(() -> {
            try {
                transfer();
                mainHandler.post(listener::onDownloadComplete);
            } catch (Exception e) {
                mainHandler.post(() -> listener.onError(new DownloadError(e.toString())));
            }
        }).start();
    }

    private void transfer() throws IOException {
        Request request = new Request.Builder().url(url).build();
        if (onStartListener != null) {
            mainHandler.post(onStartListener::onStart);
        }
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            File file = new File(dirPath, fileName);
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0 && onProgressListener != null) {
                        final Progress progress = new Progress(done, total);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
        }
    }
}
