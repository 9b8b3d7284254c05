/*
 * Adapts an optional no-argument Kotlin callback to a dialog cancel listener. A null callback
 * makes a cancellation do nothing.
 */
package app.escalation;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class CancelCallback implements DialogInterface.OnCancelListener {

    public CancelCallback(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface it) {
        if (this.callback != null) {
            this.callback.invoke();
        }

    }

    public final Function0 callback;
}
