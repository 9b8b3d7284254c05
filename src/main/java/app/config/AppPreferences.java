/*
 * Keeps the app's settings in one private SharedPreferences file behind a single lazily created
 * instance. It holds the account status with its expiry time, a marketplace, a saved token, a
 * country for each service id, and VPN switches. Setters queue their writes with apply, and sync
 * performs a blocking commit.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved settings: account status and its expiry, Amazon marketplace, per-service country. */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences prefs;
    private final Context context;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that callers arriving together at first use share one instance. The instance
     * holds the application context when there is one, so a passed Activity is not kept. Later
     * calls ignore their context argument.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AppPreferences(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Gives null until a status has been saved. The expiry then reads 0, which is earlier than any
     * current time.
     */
    public String getAccountStatus() { return prefs.getString("account_status", null); }
    /** Epoch milliseconds until which the saved account status may stand in for the server's. */
    public long getAccountStatusExpiry() { return prefs.getLong("account_status_expiry", 0L); }
    public void saveStatus(String status) { prefs.edit().putString("account_status", status).apply(); }
    public void saveExpiry(long expiryMillis) { prefs.edit().putLong("account_status_expiry", expiryMillis).apply(); }
    public String getMarketplace() { return prefs.getString("marketplace", null); }
    public void setMarketplace(String marketplace) { prefs.edit().putString("marketplace", marketplace).apply(); }
    public String getSavedToken() { return prefs.getString("saved_token", null); }
    public void setSavedToken(String token) { prefs.edit().putString("saved_token", token).apply(); }
    /**
     * The saved country comes first, then the caller's default, then an empty string. For example,
     * service 3 with nothing saved and default "US" gives "US". The key is "service_country_" plus
     * the id, so each service has its own entry.
     */
    public String getServiceCountry(int serviceId, String defaultCountry) {
        String country = prefs.getString("service_country_" + serviceId, null);
        return country != null ? country : defaultCountry != null ? defaultCountry : "";
    }
    public void setServiceCountry(int serviceId, String country) { prefs.edit().putString("service_country_" + serviceId, country).apply(); }
    /** The VPN's saved on/off switch. */
    public boolean isEnabled() { return prefs.getBoolean("enabled", false); }
    public void setEnabled(boolean enabled) { prefs.edit().putBoolean("enabled", enabled).apply(); }
    /**
     * Gives an empty string when no server was saved. Restarting on screen-on defaults to true,
     * unlike the enabled switch.
     */
    public String getServer() { return prefs.getString("server", ""); }
    public boolean isRestartOnScreenOn() { return prefs.getBoolean("restart_on_screen_on", true); }
    /** Whether the file manager that installs sideloaded apps may read storage. */
    public boolean hasFeature() {
        // Asks the package manager whether the named package holds storage read permission. Any
        // result other than PERMISSION_GRANTED, including for a package that is not installed,
        // gives false.
        return context.getPackageManager().checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                "com.lonelycatgames.Xplore") == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    /** Writes the saved settings through to disk. */
    public void sync() { prefs.edit().commit(); }
}
