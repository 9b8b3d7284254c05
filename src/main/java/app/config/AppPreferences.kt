package app.config

import android.content.Context
import android.content.SharedPreferences

/** The app's saved settings: account status and its expiry, Amazon marketplace, per-service country. */
class AppPreferences private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    val accountStatus: String? get() = prefs.getString("account_status", null)
    val accountStatusExpiry: Long get() = prefs.getLong("account_status_expiry", 0L)

    fun saveStatus(status: String?) = prefs.edit().putString("account_status", status).apply()
    fun saveExpiry(expiryMillis: Long) = prefs.edit().putLong("account_status_expiry", expiryMillis).apply()
    fun getMarketplace(): String? = prefs.getString("marketplace", null)
    fun setMarketplace(marketplace: String?) = prefs.edit().putString("marketplace", marketplace).apply()
    fun getSavedToken(): String? = prefs.getString("saved_token", null)
    fun getServiceCountry(serviceId: Int, default: String?): String = prefs.getString("service_country_$serviceId", null) ?: default ?: ""
    fun setServiceCountry(serviceId: Int, country: String?) = prefs.edit().putString("service_country_$serviceId", country).apply()

    companion object {
        @Volatile private var instance: AppPreferences? = null

        @JvmStatic
        fun getInstance(context: Context): AppPreferences =
            instance ?: synchronized(this) { instance ?: AppPreferences(context.applicationContext ?: context).also { instance = it } }
    }
}

typealias AmazonPreferences = AppPreferences
