/* Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): only the members the app calls; it downloads for real over HttpURLConnection. */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
