package app.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import logging.Logger2;

import kotlin.Unit;

import te.t_2;

public final class ImageLoader {
    /**
     * Bit 4 means onError was omitted and bit 8 means onStarted was omitted; omitted callbacks
     * become null.
     */
    public static void loadUrl$default(ImageLoader imageLoader, String url, Function0 onSuccess, Function0 onError, Function0 onStarted, int defaults, Object marker) {
        if ((defaults & 4) != 0) {
            onError = null;
        }

        if ((defaults & 8) != 0) {
            onStarted = null;
        }

        imageLoader.loadUrl(url, onSuccess, onError, onStarted);
    }

    public final void loadUrl(String url, Function0<Unit> onSuccess, Function0<Unit> onError, Function0<Unit> onStarted) {
        Intrinsics.e(url, "url");
        Intrinsics.e(onSuccess, "onSuccess");
        // A blank url reports onError at once when a handler is given; the Glide request below is
        // still issued.
        if (t_2.w(url) && onError != null) {
            Unit unit = onError.invoke();
        }

        // The url is wrapped in QueryStrippedUrl, so requests that differ only in their query
        // string share one value.
        Glide.with(this.imageView.getContext()).d().O0(new QueryStrippedUrl(url)).b(this.requestOptions).L0(new ImageLoadListener(onSuccess, onError, onStarted)).J0(this.imageView);
    }

    public static void loadUrlPlain$default(ImageLoader imageLoader, String url, Function0 onSuccess, Function0 onError, Function0 onStarted, int defaults, Object marker) {
        if ((defaults & 4) != 0) {
            onError = null;
        }

        if ((defaults & 8) != 0) {
            onStarted = null;
        }

        imageLoader.loadUrlPlain(url, onSuccess, onError, onStarted);
    }

    public final void loadUrlPlain(String url, Function0<Unit> onSuccess, Function0<Unit> onError, Function0<Unit> onStarted) {
        Intrinsics.e(url, "url");
        Intrinsics.e(onSuccess, "onSuccess");
        if (t_2.w(url) && onError != null) {
            Unit unit = onError.invoke();
        }

        Glide.with(this.imageView.getContext()).k(new QueryStrippedUrl(url)).b(this.requestOptions).L0(new ImageLoadListener(onSuccess, onError, onStarted)).J0(this.imageView);

    }

    public final void loadUri(Uri uri, Function0<Unit> onSuccess) {
        Intrinsics.e(uri, "uri");
        Intrinsics.e(onSuccess, "onSuccess");

        // No error or start callback here; mask 6 marks both as omitted.
        Glide.with(this.imageView.getContext())
                .i(uri)
                .b(this.requestOptions).L0(new ImageLoadListener(onSuccess, null,null, 6, null))
                .J0(this.imageView);

    }

    public final void loadUriAsDrawable(Uri uri, Function0<Unit> onSuccess) {
        Intrinsics.e(uri, "uri");
        Intrinsics.e(onSuccess, "onSuccess");

        Glide.with(this.imageView.getContext())
                .d()
                .M0(uri)
                .b(this.requestOptions)
                .L0(new ImageLoadListener(onSuccess,null, null, 6, null))
                .J0(imageView);

    }

    public final ImageView imageView;
    public final RequestOptions requestOptions;

    public ImageLoader(ImageView imageView) {
        Intrinsics.e(imageView, "imageView");
        this.imageView = imageView;
        // Shared by every load from this loader, using the AUTOMATIC disk cache strategy.
        BaseRequestOptions options = ((RequestOptions) (new RequestOptions()).r()).b(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC));
        Intrinsics.d(options, "RequestOptions()\n       \u2026CacheStrategy.AUTOMATIC))");
        this.requestOptions = (RequestOptions) options;
    }

    public static final class Companion {

        /**
         * Returns null for a blank url without making a request. Any failure is logged and also
         * returns null, so callers must handle null.
         */
        public final Bitmap downloadBitmap(Context context, String url) {
            Intrinsics.e(context, "context");
            Intrinsics.e(url, "url");
            boolean blank = t_2.w(url);
            Bitmap bitmap = null;
            if (blank) {
                return null;
            }
            // Waits for the result with get() instead of loading into a view.
            try {
                bitmap = (Bitmap)((RequestBuilder)Glide.with(context)
                        .b()
                        .P0(url)
                        .h())
                        .S0()
                        .get();
            } catch (Throwable e) {
                Logger2.e(e, "Error downloading image with url: " + url);
            }

            return bitmap;
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final ImageLoader.Companion Companion = new ImageLoader.Companion(null);
}
