/*
 * Runs a block at most once per interval, dropping calls that come too soon; the default interval
 * is 1000 ms.
 */
package app.attachment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class Throttle {
    public long lastRunMillis;
    public final long intervalMillis;

    public final void runThrottled(Function0<Unit> code) {
        Intrinsics.checkNotNullParameter(code, "code");
        long now = System.currentTimeMillis();
        // Zero means the block has never run, so the first call runs. After that the gap must
        // exceed the interval: with 1000 ms, a call 1000 ms later is dropped and one 1001 ms later
        // runs.
        if (this.lastRunMillis == 0L || now - this.lastRunMillis > this.intervalMillis) {
            this.lastRunMillis = now;
            code.invoke();
        }
    }

    public Throttle(long intervalMillis) {
        super();
        this.intervalMillis = intervalMillis;
    }

    public Throttle(long intervalMillis, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? 1000L : intervalMillis);
    }
}
