package com.melvinia.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** What the SDK screens' tests share: waiting on the main looper for what the screen shows. */
public final class SdkTestHost {
    private SdkTestHost() {
    }

    public static void await(BooleanSupplier condition, String what) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + what);
    }
}
