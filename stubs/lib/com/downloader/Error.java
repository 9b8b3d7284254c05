/* Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): only the members the app calls; it downloads for real over HttpURLConnection. */
package com.downloader;

public class Error {
    private final String serverErrorMessage;
    private final Throwable connectionException;

    public Error(String serverErrorMessage, Throwable connectionException) {
        this.serverErrorMessage = serverErrorMessage;
        this.connectionException = connectionException;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    public Throwable getConnectionException() {
        return connectionException;
    }
}
