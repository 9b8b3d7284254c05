package app.attachment;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger2;

/**
 * Keeps access to a picked document after the app restarts.
 */
public final class PersistableUriGrant {
    public final void takeUriPermission(Uri document) {
        Intrinsics.e(document, "document");

        try {
            context.getContentResolver().takePersistableUriPermission(document, 3);
        } catch (SecurityException ex) {
            Logger2.log(5, ex, "We were not offered any persistable permissions");
        }
    }

    public final Context context;

    public PersistableUriGrant(Context context) {
        Intrinsics.e(context, "context");
        this.context = context;
    }
}
