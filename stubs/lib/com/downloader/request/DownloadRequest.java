/* Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): only the members the app calls; it downloads for real over HttpURLConnection. */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** One download on its own thread; the listeners are called on the main thread. */
public class DownloadRequest {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url, dirPath, fileName;
    private volatile boolean cancelled;
    private OnStartOrResumeListener onStart;
    private OnCancelListener onCancel;
    private OnProgressListener onProgress;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStart = listener;
        return this;
    }

    /** Downloads here are never paused. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancel = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgress = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        // Ids simply count up from 1 for the process; PRDownloader instead derives a download's id
        // from its url, directory and file name, so repeating a download there reuses its id.
        int id = ids.incrementAndGet();
        running.put(id, this);
        if (onStart != null) main.post(onStart::onStartOrResume);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    // The caller shows the server's message followed by the exception's.
                    IOException failure = new IOException(connection.getResponseMessage());
                    main.post(() -> listener.onError(new Error("HTTP " + code + " ", failure)));
                    return;
                }
                long total = connection.getContentLengthLong();
                File dir = new File(dirPath);
                dir.mkdirs();
                long done = 0;
                byte[] buffer = new byte[8192];
                // Bytes go straight into the named file, so a cancel or failure leaves it partly
                // written; PRDownloader writes a temporary file and renames it.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelled) {
                            if (onCancel != null) main.post(onCancel::onCancel);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        Progress progress = new Progress(done, total);
                        if (onProgress != null) main.post(() -> onProgress.onProgress(progress));
                    }
                }
                main.post(listener::onDownloadComplete);
            } catch (Exception e) {
                main.post(() -> listener.onError(new Error("", e)));
            } finally {
                running.remove(id);
            }
        }, "download-" + id).start();
        return id;
    }

    public static void cancelAll() {
        // Only flags requests; each thread stops at its next chunk.
        for (DownloadRequest request : running.values()) request.cancelled = true;
    }
}
