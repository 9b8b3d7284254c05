package app.ui;

import android.app.Activity;

import com.zentetra.vpn.util.GlideApp;
import com.zentetra.vpn.util.GlideRequests;

public final class GlideHelper {
    /**
     * Returns the app's request manager for the given activity.
     */

    public static GlideRequests getRequestManager(Activity activity){
        return GlideApp.with(activity);
    }
}
