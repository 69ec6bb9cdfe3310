/* Small working replacement for the download library that the app imports (no registry serves it): called members only. */
package libs.downloader;

public class DownloadError {
    private final String message;

    public DownloadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
