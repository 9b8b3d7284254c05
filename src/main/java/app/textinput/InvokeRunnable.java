package app.textinput;

import bc.a_2;

/**
 * Adapts a no-argument action to Runnable so it can be posted to a view's queue.
 */
public final class InvokeRunnable implements Runnable {
    public final a_2 action;

    public InvokeRunnable(a_2 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
