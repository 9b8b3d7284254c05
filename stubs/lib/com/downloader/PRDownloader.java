/* Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): only the members the app calls; it downloads for real over HttpURLConnection. */
package com.downloader;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

public final class PRDownloader {
    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void cancelAll() {
        DownloadRequest.cancelAll();
    }
}
