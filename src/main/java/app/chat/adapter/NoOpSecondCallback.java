/*
 * Do-nothing zero-argument callback, shared through INSTANCE, that is passed as the second
 * background callback next to NoOpFirstCallback.
 */
package app.chat.adapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpSecondCallback extends Lambda implements Function0 {

    public static final NoOpSecondCallback INSTANCE = new NoOpSecondCallback();

    public NoOpSecondCallback() {
        super(0);
    }

    public final void run() {
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }
}
