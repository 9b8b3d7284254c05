package app.config

import account.AccountModels
import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.net.wifi.WifiManager
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpndns.services.VpnServiceManager
import ib.b_2
import java.net.InetSocketAddress
import java.util.regex.Pattern
import app.ui.IpRange

class Configurator private constructor(
    private val context: Context,
    private var vpnService: VpnServiceManager?,
) {

    var accountStatus: AccountStatus? = null
    var accountStatus2: AccountStatus? = null
    var appliedAccountStatus: AccountStatus? = null

    private var isInitialized = false
    private var enabled = false

    var patterns = ArrayList<Pattern>()
    var names = ArrayList<String>()
    val addressMap: MutableMap<IpRange, Array<InetSocketAddress>> = HashMap()
    var completionCallback: b_2? = null


    fun getSettingsStore(): b_2? {
        return completionCallback
    }





    fun getAppContext(): Context {
        return context
    }



    fun checkNetworkChange() {
        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // -2 when there is no active network
        val networkType = activeNetworkInfo?.type ?: -2
        val connected = connectivityManager.activeNetworkInfo?.isConnected ?: false
        val networkName = activeNetworkInfo?.typeName
        var networkExtra = activeNetworkInfo?.extraInfo
        // Wi-Fi without extra info falls back to the SSID.
        if (networkExtra == null && networkType == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ssid = wifiManager.connectionInfo.ssid
            networkExtra = ssid
        }
        // `and` does not short-circuit: updateNetworkState is called even when not connected
        if (connected and !updateNetworkState(connected, networkType, networkName, networkExtra, true)) {
            disconnect()
        }


    }

    @Synchronized
     fun updateAccountStatus(slAccountStatus: AccountStatus?, inAppAccountStatus: AccountStatus?) {
        if(slAccountStatus!=null){
            accountStatus2 = slAccountStatus
        }

        // A non-null first argument takes precedence over the second. isInitialized is set only
        // here and enabled only in the in-app branch, so nothing is saved or started until both
        // kinds of status have arrived at least once.
        if (slAccountStatus != null) {
            isInitialized = true

            if (slAccountStatus.parseStatus() == AccountModels.AccountStatusType.ACTIVE) {
                accountStatus = slAccountStatus
            } else {
                if (enabled) {
                    // A non-active status never replaces an AMAZON_ACTIVE or GOOGLE_ACTIVE status,
                    // and before enabled is set it is not applied at all.
                    if (accountStatus?.parseStatus() == AccountModels.AccountStatusType.AMAZON_ACTIVE ||
                        accountStatus?.parseStatus() == AccountModels.AccountStatusType.GOOGLE_ACTIVE
                    ) {
                        // No action required
                    } else {
                        accountStatus = slAccountStatus
                    }
                }
            }
        } else if (inAppAccountStatus != null) {
            enabled = true

            if (inAppAccountStatus?.parseStatus() == AccountModels.AccountStatusType.AMAZON_ACTIVE
                || inAppAccountStatus?.parseStatus() == AccountModels.AccountStatusType.GOOGLE_ACTIVE
            ) {
                accountStatus = inAppAccountStatus
            } else if (isInitialized) {
                accountStatus = accountStatus2
            } else {
                accountStatus = inAppAccountStatus
            }
        }


        val prefs = AmazonPreferences.getInstance(context)

        if (isInitialized && enabled) {
            // Saving and emitting happen only when the status differs from the one built from the
            // stored value.
            if(accountStatus!=AccountStatus(prefs.getStatus())){

                appliedAccountStatus=accountStatus
                // A null status is stored as TRIAL_ENDED.
                prefs.saveStatus(accountStatus?.status?:AccountModels.AccountStatusType.TRIAL_ENDED.name)
                prefs.saveExpiry(zh.e_2.J().U(86400L).F())
                appliedAccountStatus?.let {
                    getStatusFlow()?.e(it.toUiState())
                }
            }
        }

        if (isInitialized&&enabled&& VpnService.prepare(context.applicationContext) != null) {
            vpnService?.startIfStopped()
        }
    }
}
