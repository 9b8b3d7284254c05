/*
 * Loads images into one ImageView through Glide, applying the same options to each view request:
 * fit-centre scaling and the automatic disk-cache strategy. The url loaders wrap the string in
 * QueryStrippedUrl so the cache ignores the query, and they route all three callbacks through
 * ImageLoadListener. The Uri loaders pass the Uri as is and report only success. The companion
 * fetches a bitmap synchronously, with no view.
 */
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

import logging.Logger;

import kotlin.Unit;

import kotlin.text.StringsKt;

public final class ImageLoader {
    /**
     * Fills in omitted arguments: bit 4 of defaults drops onError and bit 8 drops onStarted, so
     * defaults 12 calls loadUrl with only url and onSuccess.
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
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        // A blank url reports onError at once when a handler is given, and no Glide request is
        // issued.
        if (StringsKt.isBlank(url) && onError != null) {
            onError.invoke();
            return;
        }

        // asDrawable fixes the resource type before load. The listener's onStarted runs here, as
        // the listener is built, before into hands the request to Glide.
        Glide.with(this.imageView.getContext()).asDrawable().load(new QueryStrippedUrl(url)).apply(this.requestOptions).listener(new ImageLoadListener(onSuccess, onError, onStarted)).into(this.imageView);
    }

    /**
     * Uses the same masks as loadUrl$default.
     */
    public static void loadUrlPlain$default(ImageLoader imageLoader, String url, Function0 onSuccess, Function0 onError, Function0 onStarted, int defaults, Object marker) {
        if ((defaults & 4) != 0) {
            onError = null;
        }

        if ((defaults & 8) != 0) {
            onStarted = null;
        }

        imageLoader.loadUrlPlain(url, onSuccess, onError, onStarted);
    }

    /**
     * Like loadUrl but without the explicit asDrawable call; blank-url handling and callbacks
     * match.
     */
    public final void loadUrlPlain(String url, Function0<Unit> onSuccess, Function0<Unit> onError, Function0<Unit> onStarted) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        if (StringsKt.isBlank(url) && onError != null) {
            onError.invoke();
            return;
        }

        Glide.with(this.imageView.getContext()).load(new QueryStrippedUrl(url)).apply(this.requestOptions).listener(new ImageLoadListener(onSuccess, onError, onStarted)).into(this.imageView);

    }

    public final void loadUri(Uri uri, Function0<Unit> onSuccess) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");

        // The Uri goes to Glide unwrapped, so its cache key keeps any query. Defaults 6 leaves the
        // listener with onSuccess only, so a failed load calls nothing.
        Glide.with(this.imageView.getContext())
                .load(uri)
                .apply(this.requestOptions).listener(new ImageLoadListener(onSuccess, null,null, 6, null))
                .into(this.imageView);

    }

    public final void loadUriAsDrawable(Uri uri, Function0<Unit> onSuccess) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");

        Glide.with(this.imageView.getContext())
                .asDrawable()
                .load(uri)
                .apply(this.requestOptions)
                .listener(new ImageLoadListener(onSuccess,null, null, 6, null))
                .into(imageView);

    }

    public final ImageView imageView;
    public final RequestOptions requestOptions;

    public ImageLoader(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        this.imageView = imageView;
        // Built once here and reused, so a change to these options affects every view load from
        // this loader.
        BaseRequestOptions options = ((RequestOptions) (new RequestOptions()).fitCenter()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC));
        Intrinsics.checkNotNullExpressionValue(options, "RequestOptions()\n       \u2026CacheStrategy.AUTOMATIC))");
        this.requestOptions = (RequestOptions) options;
    }

    public static final class Companion {

        /**
         * Blocks the calling thread until Glide returns the bitmap, with no transformation
         * applied. A blank url returns null without a request, and any Throwable from the load is
         * logged with the url and also yields null, so callers must handle null.
         */
        public final Bitmap downloadBitmap(Context context, String url) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(url, "url");
            boolean blank = StringsKt.isBlank(url);
            Bitmap bitmap = null;
            if (blank) {
                return null;
            }
            try {
                bitmap = (Bitmap)((RequestBuilder)Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .dontTransform())
                        .submit()
                        .get();
            } catch (Throwable e) {
                Logger.INSTANCE.error(e, "Error downloading image with url: " + url);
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
