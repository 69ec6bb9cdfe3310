/* Small working replacement for the download library that the app imports (no registry serves it): called members only. */
package libs.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(DownloadError error);
}
