/*
 * Do-nothing zero-argument callback, shared through INSTANCE, that CustomerAttachmentViewHolder2
 * passes as the first background callback.
 */
package app.chat.adapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpFirstCallback extends Lambda implements Function0 {

    public static final NoOpFirstCallback INSTANCE = new NoOpFirstCallback();

    public NoOpFirstCallback() {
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
