/*
 * Adapts Glide's request callbacks to plain callbacks. onSuccess runs when the resource is ready,
 * the optional onError runs when loading fails, and the optional onStarted runs once at
 * construction, so it fires when the listener is built for a request rather than when Glide begins
 * loading.
 */
package app.attachment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ImageLoadListener<T> implements RequestListener<T> {
    public final Function0<Unit> onSuccess;
    public final Function0<Unit> onError;

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        Function0<Unit> onError = this.onError;
        if (onError != null) {
            onError.invoke();
        }

        // Returning false from both callbacks leaves Glide to deliver the resource or the error to
        // the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        this.onSuccess.invoke();
        return false;
    }

    public ImageLoadListener(Function0<Unit> onSuccess, Function0<Unit> onError, Function0<Unit> onStarted) {
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        this.onSuccess = onSuccess;
        this.onError = onError;
        if (onStarted != null) {
            onStarted.invoke();
        }
    }

    public ImageLoadListener(Function0 onSuccess, Function0 onError, Function0 onStarted, int defaults, DefaultConstructorMarker marker) {
        // Bit 2 of defaults drops onError and bit 4 drops onStarted, so defaults 6 leaves only
        // onSuccess.
        this(onSuccess, (defaults & 2) != 0 ? null : onError, (defaults & 4) != 0 ? null : onStarted);
    }
}
