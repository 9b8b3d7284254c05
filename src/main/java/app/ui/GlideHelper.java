package app.ui;

import android.app.Activity;

public final class GlideHelper {
    /**
     * Returns the app's request manager for the given activity.
     */

    public static GlideRequests getRequestManager(Activity activity){
        // The cast throws ClassCastException if the returned manager is not a GlideRequests.
        return (GlideRequests) com.bumptech.glide.c_2.t(activity);
    }
}
