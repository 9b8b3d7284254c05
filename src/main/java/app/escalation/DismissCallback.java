/*
 * Adapts an optional no-argument Kotlin callback to a dialog dismiss listener. A null callback
 * makes a dismissal do nothing.
 */
package app.escalation;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DismissCallback implements DialogInterface.OnDismissListener {

    public DismissCallback(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface it) {
        if (this.callback != null) {
            this.callback.invoke();
        }

    }

    public final Function0 callback;
}
