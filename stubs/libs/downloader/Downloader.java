/* Small working replacement for the download library that the app imports (no registry serves it): called members only. */
package libs.downloader;

import libs.downloader.request.DownloadRequest;

public class Downloader {

    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, dirPath, fileName);
    }

    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }
}
