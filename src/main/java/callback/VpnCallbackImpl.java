/*
 * Carries out the presenter's callbacks through the activity: it starts an installed app by
 * package name, and passes a service's country on to the Configurator together with the VPN
 * service manager.
 */
package callback;

import android.app.Activity;
import android.content.Intent;

import com.zentetra.vpndns.services.VpnServiceManager;

import app.config.Configurator;

/** Launches apps from the activity and takes a service's country to Configurator. */
public class VpnCallbackImpl implements VpnCallback {
    private final Activity activity;
    private final VpnServiceManager vpnManager;

    public VpnCallbackImpl(Activity activity, VpnServiceManager vpnManager) {
        this.activity = activity;
        this.vpnManager = vpnManager;
    }

    @Override
    public void launchApp(String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package is not installed or has no launcher activity;
        // the call then does nothing.
        if (intent != null) activity.startActivity(intent);
    }

    @Override
    public void onError(int serviceId, String name, String country) {
        Configurator.getOrCreate(activity).setAndCheckCountry(serviceId, country, name, vpnManager);
    }
}
