/*
 * Wraps an animated vector drawable as a no-argument function whose call starts it, so
 * InvokeRunnable can post the start to a view. The drawable is held as the reference's receiver
 * and cast back on every call.
 */
package app.textinput;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import kotlin.Unit;

/**
 * Bound reference to {@code start()} of an animated vector drawable.
 */
public final class VectorDrawableStarter extends FunctionReferenceImpl implements Function0 {
    public VectorDrawableStarter(AnimatedVectorDrawableCompat animatedVector) {
        super(0, animatedVector, AnimatedVectorDrawableCompat.class, "start", "start()V", 0);
    }

    @Override
    public Unit invoke() {
        startAnimation();
        return Unit.INSTANCE;
    }

    public final void startAnimation() {
        ((AnimatedVectorDrawableCompat) this.receiver).start();
    }
}
