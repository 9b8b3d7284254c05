package com.zentetra.vpn;

import android.app.Application;
import com.google.firebase.FirebaseApp;
import com.melvinia.beacon.Beacon;
import io.paperdb.Paper;

/**
 * The application: sets up at start what the app's code needs (Firebase from the Google services
 * values, Paper's store for the config cache, the support SDK and the app's beacon).
 */
public class SLApp extends Application {
    private static SLApp instance;

    public static SLApp getInstance() {
        return instance;
    }

    public static SLApp getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // On a device FirebaseInitProvider has done this already (the call then returns that app);
        // Robolectric installs no content provider of the manifest.
        FirebaseApp.initializeApp(this);
        Paper.init(this);
        Beacon.init(this);
        new Beacon.Builder().withBeaconId("YOUR_BEACON_ID").build();
    }
}
