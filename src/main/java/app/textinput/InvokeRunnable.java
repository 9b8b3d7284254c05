/*
 * Adapts a no-argument Kotlin function to Runnable so it can be posted; the function's result is
 * discarded.
 */
package app.textinput;

import kotlin.jvm.functions.Function0;

public final class InvokeRunnable implements Runnable {
    public final Function0 action;

    public InvokeRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
