/*
 * Takes a persistable permission on a document Uri through the content resolver, so access
 * outlasts the current session.
 */
package app.attachment;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

public final class PersistableUriGrant {
    public final void takeUriPermission(Uri document) {
        Intrinsics.checkNotNullParameter(document, "document");

        try {
            context.getContentResolver().takePersistableUriPermission(document, 3);
        } catch (SecurityException ex) {
            // The SecurityException is only logged, so the caller is not told whether the grant
            // was taken.
            Timber.w(ex, "We were not offered any persistable permissions");
        }
    }

    public final Context context;

    public PersistableUriGrant(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }
}
