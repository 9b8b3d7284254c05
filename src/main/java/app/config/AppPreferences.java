package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved settings: account status and its expiry, Amazon marketplace, per-service country. */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AppPreferences(app != null ? app : context);
        }
        return instance;
    }

    public String getAccountStatus() { return prefs.getString("account_status", null); }
    /** Epoch milliseconds until which the saved account status may stand in for the server's. */
    public long getAccountStatusExpiry() { return prefs.getLong("account_status_expiry", 0L); }
    public void saveStatus(String status) { prefs.edit().putString("account_status", status).apply(); }
    public void saveExpiry(long expiryMillis) { prefs.edit().putLong("account_status_expiry", expiryMillis).apply(); }
    public String getMarketplace() { return prefs.getString("marketplace", null); }
    public void setMarketplace(String marketplace) { prefs.edit().putString("marketplace", marketplace).apply(); }
    public String getSavedToken() { return prefs.getString("saved_token", null); }
    public void setSavedToken(String token) { prefs.edit().putString("saved_token", token).apply(); }
    public String getServiceCountry(int serviceId, String defaultCountry) {
        String country = prefs.getString("service_country_" + serviceId, null);
        return country != null ? country : defaultCountry != null ? defaultCountry : "";
    }
    public void setServiceCountry(int serviceId, String country) { prefs.edit().putString("service_country_" + serviceId, country).apply(); }
}
