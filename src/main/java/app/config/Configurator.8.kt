package app.config

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.account.AccountModels
import app.subscriptions.IapData
import app.tunnel.HostKey
import app.ui.DeviceType
import app.ui.HardwareId
import app.ui.IpRange
import com.amazon.device.iap.model.UserDataResponse
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.zentetra.vpn.SLApp
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpn.data.model.configuration.ConfigModels
import com.zentetra.vpn.data.model.homedata.App
import com.zentetra.vpn.data.model.homedata.ConfigPayload
import com.zentetra.vpndns.services.PHVpnService
import com.zentetra.vpndns.services.VpnServiceManager
import io.reactivex.Observable
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Configurator(val context: Context) {

    companion object {
        var instance: Configurator? = null

        /** Matches characters with a special meaning in a regular expression. */
        val specialCharsPattern: Pattern = Pattern.compile("[*|\\\\(?\\[]")

        /**
         * 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 60L * 60L * 1000L // 1 hour
    }

    private var restartServicePending = false
    private var isRefreshing = false
    var vpnService: VpnServiceManager? = null
    private var connected = false
    private var startupJob: Job? = null
    private var billingClient: BillingClient? = null

    /** The root config object. */
    var configRoot: ConfigModels.ConfigRoot? = null

    private var accountStatus: AccountStatus? = null
    private var accountIapState: AccountStatus? = null
    var autoReconnect = false
    private var accountPlayState: AccountStatus? = null
    private var isStarted = false

    private val networkCallback: ConnectivityManager.NetworkCallback
    private val packageReceiver: BroadcastReceiver
    private val coroutineScope: CoroutineScope
    private var handler = Handler(Looper.getMainLooper())
    private val refreshRunnable: Runnable

    private val subnetIpsLock = Any()
    private val serverAddressesLock = Any()
    private val subnetTunnelLock = Any()

    internal var domains: ArrayList<String> = ArrayList()
    private val subnetIps = ArrayList<IpRange>()
    private val serverAddresses: Map<IpRange, Array<InetSocketAddress>> = LinkedHashMap()
    private val subnetTunnelMap = LinkedHashMap<HostKey, String>()

    private var appsSubject: ib.a_2<ArrayList<App>>? = null
    private var homeSubject: ib.a_2<App>? = null
    private var accountSubject: ib.a_2<ConfigPayload>? = null
    var accountStateSubject: ib.a_2<ConfigPayload>? = null
    var configResultSubject: ib.c_2<Result<String>>? = null
    private var readySubject: ib.a_2<Boolean>? = null
    private var countrySubject: ib.a_2<String>? = null
    private var userDataSubject: ib.a_2<UserDataResponse>? = null
    private var iapDataSubject: ib.a_2<IapData>? = null

    /**
     * On devices that use Google Play billing, checks the active subscriptions
     * and updates the account status from them.
     */
    fun queryGoogleSubscriptions() {
        // Amazon devices skip Play billing entirely.
        if (!DeviceType.isAmazonDevice(context)) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The status stays TERMINATED unless some subscription is in the PURCHASED
                    // state, including when the list is empty.
                    var inAppAccountStatusToSet =
                        AccountStatus(AccountModels.AccountState.TERMINATED.name)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
                        billingClient!!.queryPurchasesAsync(params) { _, purchaseList ->
                            if (purchaseList.size > 0) {
                                val size = purchaseList.size
                                StringBuilder().append("Billing: purchaseList size: ").append(size)
                                for (purchase in purchaseList) {
                                    // Pending purchases do not count as active.
                                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        inAppAccountStatusToSet =
                                            AccountStatus(AccountModels.AccountState.GOOGLE_ACTIVE.name)
                                        // This is called once for each purchased subscription.
                                        setGooglePurchase(purchase.purchaseToken, "")
                                    }
                                }
                            }
                            // It is only reached when setup returned OK; otherwise the account
                            // status is left as it was.
                            updateAccountStatus(null, inAppAccountStatusToSet)
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    /** Returns the lowercase hex SHA-1 digest of [msg]. */
    @Throws(NoSuchAlgorithmException::class)
    fun hashSha1(msg: String): String {
        val instance = MessageDigest.getInstance("SHA-1")
        val bytes = msg.toByteArray(Charsets.UTF_8)
        val digestBytes = instance.digest(bytes)
        val hash = StringBuilder()
        for (b in digestBytes) {
            // Digest bytes are signed, so toInt() can be negative; shifting then masking with 0xf
            // keeps the high nibble in 0..15. For example, byte 0xAB (-85) gives "a" then "b", and
            // a 20-byte SHA-1 digest gives 40 characters.
            hash.append("0123456789abcdef"[b.toInt() shr 4 and 0xf])
            hash.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return hash.toString()
    }

    fun getSubnetIps(): ArrayList<IpRange> {
        synchronized(subnetIpsLock) {
            StringBuilder().append("getSubnetIps()/400 - return subnetIpsArray=").append(subnetIps)
            // The lock is held only for the return, and the caller receives the shared list itself
            // rather than a copy.
            return subnetIps
        }
    }

    /** Re-posts the periodic refresh so that it runs again in an hour. */
    fun scheduleRefresh() {
        try {
            // Removing the callback first keeps a single pending refresh, so each call pushes the
            // next run a full hour out.
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
        } catch (e: Exception) {
        }
    }

    fun getSubnetTunnelMap(): LinkedHashMap<HostKey, String> {
        synchronized(subnetTunnelLock) {
            StringBuilder().append("getSubnetTunnelMap()/300 - return subnetTunnelMap=").append(subnetTunnelMap)
            return subnetTunnelMap
        }
    }

    fun startup(reconnect: Boolean) {
        // isStarted is set only at the end, so an offline startup that returned early can be
        // retried by a later call.
        if (isStarted) {
            return
        }
        startupJob?.cancel()
        vpnService = VpnServiceManager.getInstance(SLApp.getInstance())
        val preferences = AmazonPreferences.getInstance(context)
        val status = AccountStatus(preferences.getAccountStatus())
        accountStatus = status
        // The saved status is published before the network check, so subscribers receive it even
        // when offline.
        accountStateSubject?.e(status.payload)

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is false when there is no active network.
        val isConnected = manager.activeNetworkInfo?.isConnected ?: false
        connected = isConnected
        if (!isConnected) {
            configResultSubject?.e(
                Result.Failure(message = "Please check your network connection.", code = 1000)
            )
            // The network callback, package receiver and refresh are not set up on this path, and
            // isStarted stays false.
            return
        }

        val networkInfo = manager.activeNetworkInfo
        // -2 marks missing network info and matches no ConnectivityManager TYPE_ constant.
        val networkType = networkInfo?.type ?: -2
        val available = manager.activeNetworkInfo?.isConnected ?: false
        val netName = networkInfo?.typeName
        var netExtra = networkInfo?.extraInfo
        StringBuilder().append("startup() -- available=").append(available).append(", networkType=")
            .append(networkType).append(", netName=").append(netName).append(", netExtra=").append(netExtra)
        // Without extra info on Wi-Fi, the SSID is used instead
        if (netExtra == null && networkType == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            netExtra = wifiManager.connectionInfo.ssid
            StringBuilder().append("startup() -- ssid=").append(netExtra)
        }
        updateNetworkState(connected, networkType, netName, netExtra, true)
        // The callback is registered only after the initial state has been pushed by
        // updateNetworkState.
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)

        // Resolve the user's actual country, then load the config
        startupJob = coroutineScope.launch {
            val result = fetchLocationJson("https://firetv.vpnapp.example/v2/location")
            // On failure the error is reported with code 25000 and the original code, and loading
            // still continues with the saved token.
            if (result is Result.Success) {
                // Unknown keys are ignored, so extra fields in the response do not fail decoding.
                val json = Json { ignoreUnknownKeys = true }
                setToken(json.decodeFromString<ConfigModels.ActualCountryRoot>(result.value).country)
                StringBuilder().append("actualCountry set to: ").append(getCurrentToken())
                onActualCountryChanged(getCurrentToken())
            } else if (result is Result.Failure) {
                StringBuilder().append("Error getting actual(user) countryL:").append(result.code).append(":")
                    .append(result.error)
                configResultSubject?.e(
                    Result.Failure(message = result.message, code = 25000, originalCode = result.code)
                )
            }
            setSavedToken(preferences.getSavedToken())
            // This is launched separately so loadConfig does not wait for the billing connection.
            CoroutineScope(we.b1_2.b()).launch {
                queryGoogleSubscriptions()
            }
            loadConfig(reconnect = reconnect)
        }

        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        // Package broadcasts carry a package: URI, and without this scheme the filter would not
        // match them.
        filter.addDataScheme("package")
        context.registerReceiver(packageReceiver, filter)
        scheduleRefresh()
        isStarted = true
    }

    fun getCountrySubject(): Observable<String> {
        // The cast throws if countrySubject is still null.
        return countrySubject as Observable<String>
    }

    fun setRestartPending() {
        // This sets isRefreshing, so the next consumeRestartFlag returns true without setting
        // PHVpnService.restartRequested.
        isRefreshing = true
    }

    fun getDomains(): ArrayList<String> {
        return domains
    }

    /**
     * Builds the message URL for the token and, when online, fetches it.
     */
    suspend fun tokenProcessor(token: String) {
        val msgResult = buildMessageTokenUrl(token)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val isOnline = cm.activeNetworkInfo?.isConnected ?: false
        // Returns without fetching when the URL could not be built or there is no active network.
        if (msgResult !is Result.Success || !isOnline) {
            return
        }
        val result = fetchConfigJson(msgResult.value)
        when (result) {
            is Result.Failure -> {
                StringBuilder().append("Error:").append(result.error)
            }

            is Result.Success -> {
            }
        }
    }

    fun getAccountStatusCode(): Int {
        // Returns 0 when no IAP state has been set.
        return accountIapState?.code ?: 0
    }

    fun getAppsSubject(): Observable<ArrayList<App>> {
        return appsSubject as Observable<ArrayList<App>>
    }

    /**
     * Returns whether a restart was requested and clears the request.
     */
    fun consumeRestartFlag(): Boolean {
        // A pending service restart wins and also sets PHVpnService.restartRequested. isRefreshing
        // is cleared only on a later call, so with both flags set two calls in a row return true.
        if (restartServicePending) {
            PHVpnService.restartRequested = true
            restartServicePending = false
            return true
        }
        if (isRefreshing) {
            isRefreshing = false
            return true
        }
        return false
    }

    fun getVPNAddress(): IpRange? {
        val retval = IpRange.parse(configRoot?.vpnAddress)
        StringBuilder().append("getVPNAddress()/300 - return retval=").append(retval)
        return retval
    }

    /**
     * Builds the URL for fetching the app config.
     */
    suspend fun buildConfigUrl(): Result<String> {
        return try {
            val sb = StringBuilder()
            sb.append("https://app.api.vpnapp.example/v1/app/config")

            sb.append(buildDeviceIdentifiers()) // e.g. hardware_id, serial, etc.

            sb.append("&os=" + Build.VERSION.RELEASE)
            val model = Build.MODEL
            if (model != null) {
                sb.append("&model=$model")
            }

            // Actual (user) country, if known:
            getCurrentToken()?.let { token ->
                sb.append("&user_country=$token")
                Log.v("RHAW3_URL", "Appending actualCountry=" + getCurrentToken())
            }

            val finalUrl = sb.toString()
            StringBuilder().append("actualCountry=").append(getCurrentToken())
            StringBuilder().append("config_url=").append(finalUrl)
            Result.Success(finalUrl)
        } catch (e: Exception) {
            // Any exception while building becomes a Failure instead of propagating.
            Result.Failure(e, "Error while building Config URL.")
        }
    }

    /**
     * Returns null until a config with an address has been loaded.
     */
    fun getConfigVpnAddress(): IpRange? {
        val address = configRoot?.vpnAddress
        if (address != null) {
            return IpRange.parse(address)
        }
        return null
    }

    /**
     * Builds a string of device params appended to the config URL, e.g.:
     * "?hardware_id=xxx&serial=yyy&mac=zzz&platform=foo..."
     */
    @SuppressLint("MissingPermission")
    suspend fun buildDeviceIdentifiers(): String {
        val idSb = StringBuilder()
        val hardwareId = HardwareId.getHardwareId(context)
        hardwareId?.let {
            idSb.append("?hardware_id=$it")
        }

        // Attempt to get device serial:
        var serial: String? = null
        try {
            // getSerial throws without the required permission, and that is caught below as not
            // available. Older releases read Build.SERIAL by reflection.
            serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial()
            } else {
                val clazz = Class.forName("android.os.Build")
                val field = clazz.getField("SERIAL")
                field.get(null) as String
            }
        } catch (e: Exception) {
            // Not available
        }

        // "unknown" is the value Build reports when the serial is unavailable, so it is treated
        // the same as missing.
        if (!serial.isNullOrEmpty() && !serial.equals("unknown", ignoreCase = true)) {
            idSb.append("&serial=$serial")
        } else {
            // The serial and mac keys are always sent, with "not_available" when no value was
            // found.
            idSb.append("&serial=not_available")
        }

        // Attempt to get MAC addr:
        val macAddr = getMacAddress()
        if (!macAddr.isNullOrEmpty()) {
            idSb.append("&mac=$macAddr")
        } else {
            idSb.append("&mac=not_available")
        }

        // Platform name:
        val deviceType = DeviceType.getDeviceType(context)
        deviceType?.let {
            idSb.append("&platform=$it")
        }

        // Current app version:
        idSb.append("&app_version=3.0.0.2023092823")
        idSb.append("&package_name=com.zentetra.vpn")
        StringBuilder().append("device_identifiers=").append(idSb)
        return idSb.toString()
    }
}
