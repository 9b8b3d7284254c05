/*
 * Keeps one global store for a VPN app's downloaded configuration, its account and subscription
 * state, and the routing tables built from that configuration. startup checks connectivity, looks
 * up the user's country, then runs loadConfig, which fetches and decrypts the config
 * (refreshConfig) and then the account status (refreshStatus). rebuildTables turns the config into
 * the domain, pattern, app, fallback-server and IP-country maps that getFixedAddresses,
 * resolveSocketAddresses and getDnsServers read under shared locks. Google Play Billing or Amazon
 * IAP results reach updateAccountStatus, which persists the status and publishes it through RxJava
 * subjects. Network work runs on one IO coroutine scope, and a main-looper handler repeats the
 * status refresh every hour.
 */
package app.config

import account.AccountModels
import account.AccountModels.AccountStatusType
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.Toast
import app.subscriptions.IapData
import app.subscriptions.PurchasingObserver
import app.subscriptions.SubscriptionManager
import app.tunnel.HostKey
import app.ui.AddressResolver
import app.ui.DeviceType
import app.ui.FakeAddressGenerator
import app.ui.HardwareId
import app.ui.IpRange
import app.ui.LocalAddresses
import app.ui.MacFormatter
import app.ui.PushTokenManager
import fa.Defaults
import oa.HostKeys
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails as PlanGroup
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.zentetra.vpn.SLApp
import com.zentetra.vpn.data.model.MessageModels.Message
import com.zentetra.vpn.data.model.StatusModels
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpn.data.model.configuration.ConfigModels
import com.zentetra.vpn.data.model.configuration.ConfigModels.ConfigRoot
import com.zentetra.vpndns.services.PHVpnService
import com.zentetra.vpndns.services.VpnServiceManager
import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException
import model.ConfigPayload
import model.ServerEntry
import org.threeten.bp.Instant

/**
 * Both init blocks run on construction, and the first one assigns the companion's instance, so
 * constructing any Configurator replaces the global one even when getOrCreate is not used.
 */
class Configurator(val context: Context) {
    companion object {
        // from Configurator.10.kt
        private var instance: Configurator? = null

        /**
         * Synchronized on the companion, but it only reads the instance; getInstance reads the
         * same field without any lock.
         */
        @JvmStatic
        @Synchronized
        fun getInstanceSafe(): Configurator? {
            return getInstance()
        }

        /**
         * Creates an instance only when none exists and a context is given, so a null context with
         * no instance returns null. A new instance gets a config parsed from a built-in JSON
         * string, so getVPNAddress and isConfigLoaded have a value before any download finishes.
         */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context?):Configurator?{
            if (getInstance() == null && context != null) {
                setInstance(Configurator(context))
                // A fresh instance starts from a minimal built-in configuration
                getInstance()?.let {
                    it.setConfig(it.parseConfig("{\"address\": \"1.1.1.0/31\"}"))
                }
            }
            return getInstance()
        }

        @JvmStatic
        fun getInstance():Configurator?{
            return instance
        }

        fun authorizeProxy(addr:InetAddress,port:String,pl:ProxyAuthLog){
            try{
                val urlstring="http://"+addr.hostAddress+":"+port+"/"+pl.checkKey
                val url = URL(urlstring)
                val connection = url.openConnection() as HttpURLConnection

                connection.readTimeout=20000
                connection.connectTimeout=20000
                connection.requestMethod="HEAD"
                // Redirects are not followed, because the Location header of the redirect itself
                // carries the result.
                connection.instanceFollowRedirects=false
                try
                {
                    // Reading responseCode is what sends the request. An IOException from it is
                    // caught here, so control still reaches the Location check below.
                    connection.responseCode
                }
                catch (e:IOException)
                {
                    val msg="Authorizing with proxy failed: "+addr.hostAddress
                }

                // Success is signalled by a redirect whose target contains "/ok/"
                var location=connection.getHeaderField("Location")
                val msg="Location header for "+addr.hostAddress+" is '"+location+ "' : using "+ urlstring

                // A missing header gives null, which the elvis turns into false, so the check
                // counts as failed.
                if(location?.contains("/ok/")?:false){
                    var msg = "Authorization succeeded for "+addr.hostAddress
                }
                else{
                    pl.checkKey="failed"
                    var msg ="Authorization FAILED for "+addr.hostAddress
                }
            }
            catch (e:Exception){
                e.printStackTrace()
                pl.checkKey="failed"
                var msg ="Authorization FAILED for "+addr.hostAddress+": with exception:"+e
            }

        }

        /**
         * checkKey starts as the config's pkey that was sent to the proxy, and authorizeProxy
         * overwrites it with "failed" when authorization does not succeed.
         */
        data class ProxyAuthLog(
            var checkKey:String?=null,
            var authThread: Thread?=null
        )

        /**
         * Re-reads the active network through the current instance; checkNetworkChange may call
         * disconnect when the network has changed.
         */
        fun resetSession(){
            val confx=Configurator.getInstanceSafe()
            confx?.checkNetworkChange();
        }

        /**
         * Does nothing when no instance exists yet; otherwise the work runs on the instance's IO
         * scope, so the caller never blocks.
         */
        fun postMessage(message:String){
            val configRoot=Configurator.getInstance()
            configRoot?.getCoroutineScope()?.let {
                it.launch { processMessageCoroutine(message) }
            }

        }

        /**
         * Same shape as postMessage: nothing happens without an instance, and the token is handed
         * off to the instance's IO scope.
         */
        fun sendPushToken(token:String){
            val configRoot=Configurator.getInstance()
            configRoot?.getCoroutineScope()?.let {
                it.launch { processMessageTokenCoroutine(token) }
            }

        }

        /**
         * Used to swap or clear the global reference that getInstance and the broadcast receiver
         * read.
         */
        fun setInstance(xxx:Configurator?){
            instance = xxx
        }
    

        // from Configurator.kt

        /** Global instance reference for access from receivers and callbacks. */

        /**
         * Handles queried billing purchases and acknowledges purchased ones.
         */
        fun onPurchasesQueried(
            inAppAccountStatus: StatusModels.AccountStatus?,
            configurator: Configurator,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            // Starts from the caller's status, which setupBilling always passes as TERMINATED. The
            // status becomes GOOGLE_ACTIVE when any purchase in the list is in the purchased
            // state.
            var inAppAccountStatusToSet = inAppAccountStatus
            val responseCode = billingResult.responseCode
            // 0 is the OK response code
            if (0 == responseCode && purchases != null) {
                // Every purchased item is reported to the server, and any item not yet
                // acknowledged is acknowledged here. The listeners come from setupBilling, which
                // must have run before this callback can fire.
                for (purchase in purchases) {
                    // 1 is the purchased state
                    if (1 == purchase.purchaseState) {
                        inAppAccountStatusToSet =
                            StatusModels.AccountStatus(AccountModels.AccountStatusType.GOOGLE_ACTIVE.name)
                        configurator.sendSubscriptionDetails(purchase.purchaseToken, "")
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            // acknowledgeListener only logs the result, so a failed
                            // acknowledgement does not change the account status.
                            configurator.billingClient!!.acknowledgePurchase(
                                acknowledgePurchaseParams,
                                configurator.acknowledgeListener!!
                            )
                        }
                    }
                }
            } else {
                val billingResponseCode = billingResult.responseCode
            }
            // This always goes down the in-app branch of updateAccountStatus, even when the
            // billing result was not OK; in that case the status passed is the one the caller
            // gave.
            configurator.updateAccountStatus(null, inAppAccountStatusToSet)
        }

        fun logBillingResult(result: BillingResult) {
            val responseCode = result.getResponseCode()
        }

        /**
         * Sends the price of each returned product to countrySubject2. Because that subject is a
         * BehaviorSubject, late subscribers see only the last price sent.
         */
        fun onProductDataResponse(configurator: Configurator, response: com.amazon.device.iap.model.ProductDataResponse) {

            val catalog: MutableMap<String, Product> = response.productData
            val unavailableSKUs = response.unavailableSkus

            for (sku in catalog.keys) {
                val product = catalog[sku]
                val title = product?.title
                val productType = product?.productType
                val productSku = product?.sku
                val price = product?.price
                val description = product?.description
                String.format(
                    "Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                    title, productType, productSku, price, description
                )

                // Products with no price are skipped, so countrySubject2 only ever carries
                // non-null price strings.
                if (configurator.countrySubject2 != null && product != null) {
                    val displayPrice = product.price
                    if (displayPrice != null) {
                        configurator.countrySubject2!!.onNext(displayPrice)
                    }
                }
            }
            for (unavailableSku in unavailableSKUs) {
                val unavailableSkuStr = unavailableSku
                "MARCUS_IAP$unavailableSkuStr"
                "Unavailable SKU:$unavailableSkuStr"
            }
        }

        /**
         * Records the Amazon marketplace on the instance. When it differs from the one saved in
         * preferences, it saves the new value and refreshes the config for it.
         */
        fun onUserDataResponse(configurator: Configurator, response: UserDataResponse) {
            val preferences: AppPreferences =
                AppPreferences.getInstance(configurator.context)
            val userData = response.userData
            configurator.amazonMarketplace = userData.marketplace
            val marketplace = configurator.amazonMarketplace

            "amazonMarketplace set in UserDataResponse to: $marketplace"

            // A first-ever marketplace (nothing saved yet) counts as a change too.
            if (preferences.getMarketplace() == null || preferences.getMarketplace() != configurator.amazonMarketplace) {
                preferences.setMarketplace(configurator.amazonMarketplace)
                configurator.coroutineScope.launch {
                    // Wait for a running job before refreshing for the new marketplace
                    if (configurator.job != null) {
                        // Joining the startup job first keeps this refresh from racing the one
                        // that startup's loadConfig begins.
                        configurator.job?.join()
                    }
                    // Three attempts, each 250 ms after the previous one (500/2), with isRefresh
                    // false and the marketplace-changed flag true. That flag skips the
                    // unchanged-config shortcut in refreshConfig, so the tables are rebuilt for
                    // the new marketplace.
                    configurator.refreshConfig(
                        3,
                        500L / 2,
                        false,
                        true,
                        false
                    )
                }
            }
        }

        /**
         * The status stays TERMINATED unless the IAP data holds an Amazon receipt. With a receipt
         * it becomes AMAZON_ACTIVE, and the receipt id is reported to the server before the status
         * is applied.
         */
        fun onUserIapData(configurator: Configurator, userIapData: IapData) {
            var status = StatusModels.AccountStatus(AccountModels.AccountStatusType.TERMINATED.name)
            if (userIapData.hasAmazonReceipt()) {
                status = StatusModels.AccountStatus(AccountModels.AccountStatusType.AMAZON_ACTIVE.name)
                configurator.sendSubscriptionDetails(userIapData.amazonReceiptId, "")
            }
            configurator.updateAccountStatus(null, status)
        }
    

        // from Configurator.8.kt

        /** Matches characters with a special meaning in a regular expression. */
        val specialCharsPattern: Pattern = Pattern.compile("[*|\\\\(?\\[]")

        /**
         * 60 × 60 × 1000 = 3,600,000 ms between posts of the status refresh runnable.
         */
        private const val REFRESH_INTERVAL_MS = 60L * 60L * 1000L // 1 hour
    

        // from Configurator.2.kt

    

        // from Configurator.7.kt
    

        // from Configurator.9.kt
        // Characters that mark a match rule as a regular expression rather than a plain host.
        @JvmField
        val SPECIAL_CHARS_PATTERN: Pattern = Pattern.compile("[*|\\\\(?\\[]")
    
    }

    // ---- from Configurator.10.kt
    var currentServer: IpRange? = IpRange.parseOrNull("55.0.0.0/16")
    /**
     * Holds the last cached network extra info (or Wi-Fi SSID) that updateNetworkState compares
     * against.
     */
    var networkExtraInfo:String?=null
    lateinit var receiver: BroadcastReceiver
    var productNames:ArrayList<String>?=null
    var amazonMarketplace: String?=null
    var purchasesListener: PurchasesUpdatedListener?=null;

    fun setProductState(productAvailable:Boolean,userCanSubscribe:Boolean){
    }

    /**
     * Shares the device-identifier query string with the other URL builders, then adds the
     * platform (when one is known) and the raw token. Any exception becomes a Failure with a fixed
     * message instead of being thrown.
     */
    suspend fun buildMessageTokenUrl(token:String?):Result<String> {
    return try {
        val sb = StringBuilder()
            .append(ApiHosts.url("https://app.api.provider.example/v1/app/push_notification"))
            .append(buildDeviceIdentifiers())

        DeviceType.getDeviceType(context)?.let {
            sb.append("&platform=${it}")
        }

        sb.append("&push_token=${token}")
        val msg = "msg_token_url=${sb}"
        Result.Success(sb.toString())
    }catch (e:Exception){
        Result.Failure(e,"Error while building Message Token URL.")
    }

}

    /**
     * Both token accessors return configResultSubject. As a PublishSubject it does not replay, so
     * failures sent before a subscription are lost to that subscriber.
     */
    fun getTokenStream(): PublishSubject<Result<String>> {
        return configResultSubject!!
    }

    fun getTokenObservable():Observable<Result<String>>{
        return configResultSubject!!
    }

   fun scanPackages(pm: PackageManager){}

   /**
    * Every network and URL step reports through this type. The Failure codes used in this class
    * are 1000 for no network, 1001 for SSL or socket errors, 10000–10030 for config, 20000–20030
    * for status, 25000 for location and 26000 for subscription.
    */
   sealed class Result<out T>{
       companion object

       /**
        * httpCode stays null unless a caller sets it; toString returns the bare value, so a
        * Success string prints as its payload.
        */
       data class Success<out R>(
           val value: R,
           val httpCode: Int?=null
       ):Result<R>(){
           override fun toString(): String {
               return value.toString()

           }
       }

       /**
        * originalCode keeps the inner failure's code when a failure is wrapped, as the location
        * lookup does with code 25000.
        */
       data class Failure<out T>(
           val error:Throwable? = null,
           val messageCustom: String? =null,
           val code:Int? =null,
           val httpCode: Int? = null,
           val originalCode: Int? = null):Result<T>(){
           /**
            * Prints only the wrapped error's message, which is the text "null" when there is no
            * error.
            */
           override fun toString(): String {
               return error?.message.toString()
           }
       }
   }

    /**
     * Returns a constant false, so callers never skip.
     */
    fun shouldSkip():Boolean{
        return false
    }

    /**
     * Returns a fixed value; nothing in the config changes it.
     */
    fun getMtu():Int{
        return 1280
    }

    // ---- from Configurator.kt
    /**
 * Holds the app configuration, account and in-app purchase state, and builds service URLs.
 */

    var isInitialized: Boolean = false

    /**
     * Also serves as a restart request: setRestartPending sets it, and consumeRestartFlag reports
     * and clears it.
     */
    var isRefreshing: Boolean = false

    var vpnService: VpnServiceManager? = null

    /**
     * loadConfig passes this to refreshConfig, where true bypasses the unchanged-config shortcut.
     */
    var isOnDeviceBoot: Boolean = false

    /**
     * updateNetworkState stores the network type number here, and the network type name in
     * lastCountry.
     */
    var lastServiceId: Int? = null
    var lastCountry: String? = null

    /**
     * Set only through setCountry. On non-Fire devices it is the country that the restricted
     * checks compare marketplace countries against.
     */
    private var country: String? = null

    /**
     * The startup coroutine. startup cancels an earlier one, and onUserDataResponse waits for it
     * before refreshing.
     */
    private var job: Job? = null


    var subscriptionManager: SubscriptionManager? = null

    /**
     * Built by setupBilling, which refreshStatus calls again each time, so the client object is
     * replaced on every status refresh.
     */
    private var billingClient: BillingClient? = null

    /**
     * Set only through setConfig; rebuildTables and every lookup method read it.
     */
    var configRoot: ConfigModels.ConfigRoot? = null

    private var productDetails: List<ProductDetails>? = null

    var slAccountStatus: StatusModels.AccountStatus? = null


    var inAppAccountStatus: StatusModels.AccountStatus? = null

    /**
     * Set by setupBilling; onPurchasesQueried dereferences it with !!, so it must exist before
     * purchases arrive.
     */
    var acknowledgeListener: AcknowledgePurchaseResponseListener? = null

    var subscriptionToken: String? = null

    var isBillingSetup: Boolean = false

    var isAmazonSetup: Boolean = false

    /**
     * The last status written to preferences by updateAccountStatus.
     */
    var appliedAccountStatus: StatusModels.AccountStatus? = null

    /**
     * True whenever configRoot is non-null, including the built-in config set by getOrCreate.
     */
    var isConfigLoaded: Boolean = false

    /**
     * Registered with the ConnectivityManager in startup for any network.
     */
    val networkCallback = NetworkAvailabilityCallback()

    /** Reloads the configuration when a broadcast names a package listed in the config. */
    val packageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // For a package broadcast the data URI is "package:<name>", so the scheme-specific part is
        // the package name; with no data the placeholder never matches any app.
        override fun onReceive(contxt: Context?, intent: Intent?) {
            var packageName = "no package name"
            val encodedSchemeSpecificPart = intent?.data?.encodedSchemeSpecificPart
            if (encodedSchemeSpecificPart != null) {
                packageName = encodedSchemeSpecificPart
            }
            intent?.action
            // Reads the global instance's config, not this object's. An app matches when its
            // sideload package or any of its marketplace packages equals the broadcast package.
            val matchingApps = instance?.configRoot?.apps?.filter { app ->
                val inMarketPlaces =
                    app.marketPlaces?.mapNotNull { place -> place?.packageName }?.contains(packageName) ?: false
                (app.sideload?.packageName).equals(packageName) or inMarketPlaces
            }
            // Only packages named in the config republish the catalogue and re-query Google
            // subscriptions; other installs are ignored.
            if ((matchingApps?.size ?: 0) > 0) {
                applyRules()
                queryGoogleSubscriptions()
            }
        }
    }

    /**
     * One IO scope for config, status, proxy-authorization and message work; companion helpers
     * reach it through getCoroutineScope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Main-looper handler used for the hourly refresh and for Amazon SDK calls that must run on
     * the main thread.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * Each run starts a status refresh in the background and re-posts itself, so once started the
     * refresh repeats every REFRESH_INTERVAL_MS.
     */
    private val statusRefreshRunnable = object : Runnable {
        override fun run() {
            coroutineScope.launch {
                refreshStatus()
            }
            scheduleRefresh()
        }
    }

    var isRefreshScheduled = AtomicBoolean(false)

    /**
     * Lock for excludedApps; accountLock guards fallbackServers and ipCountriesLock guards
     * ipCountries, and rebuildTables refills each map under its own lock.
     */
    val ipAddressesLock = Any()
    val ipCountriesLock = Any()
    val accountLock = Any()

    /**
     * Maps each serviceId to that service's proxy country list. A list with more than one entry
     * lets a country saved in preferences override the computed one.
     */
    val domainsByCode: MutableMap<Int, List<String?>> = LinkedHashMap()
    /**
     * The country chosen for each serviceId; the rule and IP tables use it to pick servers.
     */
    val countryByService: MutableMap<Int, String> = LinkedHashMap()
    /**
     * Plain host tokens from the positive match lists, mapped to the server ranges of the chosen
     * country.
     */
    var domainRanges: MutableMap<String, List<IpRange>> = LinkedHashMap()
    /**
     * Positive match tokens that contain a regex character, compiled and mapped to server ranges.
     */
    var patternRules: MutableMap<Pattern, List<IpRange>> = LinkedHashMap()
    /**
     * Plain tokens from the negative match lists; a hit makes getFixedAddresses return null.
     */
    var appRules: MutableMap<String, List<IpRange>> = LinkedHashMap()
    /**
     * Regex tokens from the negative match lists, with the same effect as appRules.
     */
    var appPatternRules: MutableMap<Pattern, List<IpRange>> = LinkedHashMap()
    /**
     * Proxy ids from the config's IP entries for each chosen country, rebuilt under
     * ipAddressesLock.
     */
    val excludedApps: MutableSet<String> = LinkedHashSet()
    var domainPatterns: ArrayList<Pattern> = ArrayList()
    var includePatterns: ArrayList<String> = ArrayList()
    var excludePatterns: ArrayList<String> = ArrayList()


    /**
     * Cache of domain names to generated addresses; its size feeds the next generated address.
     */
    val fakeAddresses: HashMap<String, InetAddress> = HashMap()
    /**
     * Ranges from the config's IP entries for each chosen country, rebuilt under accountLock and
     * returned by getSubnetIps.
     */
    val fallbackServers: ArrayList<IpRange> = ArrayList()
    val serverAddresses: MutableMap<IpRange, Array<InetSocketAddress>> = LinkedHashMap()
    /**
     * Maps each configured range to the first proxy id of its entry; resolveSocketAddresses reads
     * it.
     */
    val ipCountries: LinkedHashMap<HostKey, String> = LinkedHashMap()
    /**
     * Keyed by proxy address; holds the last authorization attempt, whose checkKey decides whether
     * to authorize again.
     */
    private val addressRouteTable: HashMap<InetAddress, Companion.ProxyAuthLog> = HashMap()

    /**
     * Makes each constructed object the global instance at once, before getOrCreate returns.
     */
    init {
        instance = this
    }

    /**
     * The service catalogue list built by reportSupportedCountries; applyServiceCountry also sends
     * an empty list on it.
     */
    private var appsSubject: BehaviorSubject<ArrayList<ServerEntry>>? = BehaviorSubject.create()
    /**
     * Single catalogue entries sent by applyServiceCountry after a country change.
     */
    private var homeSubject: BehaviorSubject<ServerEntry>? = BehaviorSubject.create()
    /**
     * Status UI state sent at startup and whenever updateAccountStatus saves a new status.
     */
    var accountSubject: BehaviorSubject<ConfigPayload>? = BehaviorSubject.create()
    /**
     * Status UI state decoded from each successful server status response.
     */
    var accountFlow: BehaviorSubject<ConfigPayload>? = BehaviorSubject.create()
    var configResultSubject: PublishSubject<Result<String>>? = PublishSubject.create()
    /**
     * Emits true each time a config has been applied and its rules published.
     */
    var readySubject: BehaviorSubject<Boolean>? = BehaviorSubject.create()
    /**
     * Completes after a config is applied; like any CompletableSubject it completes once, and
     * later onComplete calls have no effect.
     */
    var completionCallback: CompletableSubject? = CompletableSubject.create()
    private var countrySubject: BehaviorSubject<String>? = BehaviorSubject.create()

    /**
     * Seeds an empty string so subscribers get a value at once, before the location lookup
     * finishes.
     */
    init {
        countrySubject?.onNext(String())
    }

    /**
     * Carries Amazon product prices sent by onProductDataResponse.
     */
    var countrySubject2: BehaviorSubject<String>? = BehaviorSubject.create()
    var productDetailsSubject: BehaviorSubject<ArrayList<ProductDetails>>? = BehaviorSubject.create()
    var userDataSubject: BehaviorSubject<UserDataResponse>? = BehaviorSubject.create()
    var productDataSubject: BehaviorSubject<ProductDataResponse>? = BehaviorSubject.create()
    var iapDataSubject: BehaviorSubject<IapData>? = BehaviorSubject.create()
    /**
     * Cleared at each Amazon setup, so subscriptions from an earlier setupBilling call do not keep
     * running alongside new ones.
     */
    var disposables = CompositeDisposable()

    val subscriptionsDbName: String = "SLSubscriptions.db"

    /**
     * Builds the status URL with platform, country, OS and model parameters.
     */
    private suspend fun buildStatusUrl(): Result<String> {
        // Builds the status URL with the same identifier prefix as the config URL. user_country
        // comes from currentToken, so it is present only after the location lookup or the saved
        // fallback has set it.
        return try {
            val sb = StringBuilder()
            sb.append(ApiHosts.url("https://app.api.service.example/v1/app/status"))
            sb.append(buildDeviceIdentifiers())
            val platform = DeviceType.getDeviceType(context)
            if (platform != null) {
                sb.append("&platform=$platform")
            }
            val userCountry = currentToken
            if (userCountry != null) {
                sb.append("&user_country=$userCountry")
            }
            // Values are appended without encoding; fetchJson later rebuilds the URL through URI,
            // which quotes characters such as spaces in the model name.
            sb.append("&os=" + Build.VERSION.RELEASE)
            val model = Build.MODEL
            if (model != null) {
                sb.append("&model=$model")
            }
            "Built  status_url=$sb"
            val url = sb.toString()
            Result.Success(url)
        } catch (e: Exception) {
            Result.Failure(e, "Error while building Status URL.")
        }
    }

    // ---- from Configurator.8.kt
    private var restartServicePending = false
    /**
     * Set from the active network at startup and by setConnected; disconnect sets it to true in
     * both of its branches.
     */
    private var connected = false

    /** The root config object. */

    private var accountStatus: AccountStatus? = null
    private var accountIapState: AccountStatus? = null
    /**
     * Set from startup's reconnect flag by loadConfig, and by setDebug; disconnect clears it.
     */
    var autoReconnect = false
    private var accountPlayState: AccountStatus? = null
    /**
     * Set only at the end of a full startup; an early return on no network leaves it false, so a
     * later call tries again.
     */
    private var isStarted = false

    /**
     * Returns the same runnable object each time, which removeCallbacks needs in order to find the
     * posted instance.
     */
    private val refreshRunnable: Runnable get() = statusRefreshRunnable


    /**
     * Package names from every app in the config, rebuilt by rebuildTables through the
     * packageNames alias and used by findInstalledApps.
     */
    internal var domains: ArrayList<String> = ArrayList()


    /**
     * On devices that use Google Play billing, checks the active subscriptions
     * and updates the account status from them.
     */
    fun queryGoogleSubscriptions() {
        // Fire devices skip this, since their purchases go through Amazon in setupBilling.
        if (!DeviceType.isFireDevice(context)) {
            // The client is made by setupBilling, which may not have run yet at startup.
            if (billingClient == null) setupBilling()
            // A connection is started on every call, and the status is updated only when setup
            // reports OK; a failed setup leaves the account status untouched.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // TERMINATED is the result whenever no purchase in the list is in the
                    // purchased state, including an empty list.
                    var inAppAccountStatusToSet =
                        AccountStatus(AccountModels.AccountStatusType.TERMINATED.name)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
                        // Unlike onPurchasesQueried, this path reports purchased tokens but does
                        // not acknowledge them.
                        billingClient!!.queryPurchasesAsync(params) { _, purchaseList ->
                            if (purchaseList.size > 0) {
                                val size = purchaseList.size
                                StringBuilder().append("Billing: purchaseList size: ").append(size)
                                for (purchase in purchaseList) {
                                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        inAppAccountStatusToSet =
                                            AccountStatus(AccountModels.AccountStatusType.GOOGLE_ACTIVE.name)
                                        sendSubscriptionDetails(purchase.purchaseToken, "")
                                    }
                                }
                            }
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
        // Turns each digest byte into two hex characters, high nibble first. For byte 0xAB (-85 as
        // a signed byte), -85 shr 4 is -6, and masking with 0xf gives 10, which is 'a'; 0xAB and
        // 0xf gives 11, which is 'b'. A 20-byte SHA-1 digest becomes 40 characters.
        val instance = MessageDigest.getInstance("SHA-1")
        val bytes = msg.toByteArray(Charsets.UTF_8)
        val digestBytes = instance.digest(bytes)
        val hash = StringBuilder()
        for (b in digestBytes) {
            hash.append("0123456789abcdef"[b.toInt() shr 4 and 0xf])
            hash.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return hash.toString()
    }

    /**
     * Returns the shared list itself, not a copy, so callers see it change when rebuildTables
     * refills it.
     */
    fun getSubnetIps(): ArrayList<IpRange> {
        synchronized(accountLock) {
            StringBuilder().append("getSubnetIps()/400 - return subnetIpsArray=").append(fallbackServers)
            return fallbackServers
        }
    }

    /** Re-posts the periodic refresh so that it runs again in an hour. */
    fun scheduleRefresh() {
        // Removing before posting keeps at most one pending refresh, so repeated calls from
        // startup and from the runnable do not stack timers.
        try {
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the live map that rebuildTables clears and refills under the same lock.
     */
    fun getSubnetTunnelMap(): LinkedHashMap<HostKey, String> {
        synchronized(ipCountriesLock) {
            StringBuilder().append("getSubnetTunnelMap()/300 - return ipCountries=").append(ipCountries)
            return ipCountries
        }
    }

    /**
     * Runs once per object: it publishes the saved status, checks the network, records the network
     * state, registers for network changes, and launches the location-then-config job. After that
     * it registers the package receiver and schedules the hourly refresh.
     */
    fun startup(reconnect: Boolean) {
        if (isStarted) {
            return
        }
        // Cancels an earlier startup job left by a call that did not complete.
        job?.cancel()
        vpnService = VpnServiceManager.getInstance(SLApp.getInstance())
        val preferences = AppPreferences.getInstance(context)
        // The stored status string is published before any network work, so the UI has a status
        // straight away.
        val status = AccountStatus(preferences.getAccountStatus())
        accountStatus = status
        accountSubject?.onNext(status.toUiState())

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network counts as disconnected.
        val isConnected = manager.activeNetworkInfo?.isConnected ?: false
        connected = isConnected
        if (!isConnected) {
            // Code 1000 reports no network; returning here leaves isStarted false and nothing
            // registered.
            configResultSubject?.onNext(
                Result.Failure(messageCustom = "Please check your network connection.", code = 1000)
            )
            return
        }

        val networkInfo = manager.activeNetworkInfo
        // -2 stands for no active network, the same value checkNetworkChange uses.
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
        // set=true seeds the cached state, so a later checkNetworkChange on the same network finds
        // no change.
        updateNetworkState(connected, networkType, netName, netExtra, true)
        // An empty NetworkRequest matches any network.
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)

        // Resolve the user's actual country, then load the config
        job = coroutineScope.launch {
            // The location lookup comes first so that currentToken is set before the config URL
            // and the country tables are built.
            val result = fetchJson(ApiHosts.url("https://firetv.vpnapp.example/v2/location"))
            if (result is Result.Success) {
                val json = Json { ignoreUnknownKeys = true }
                // Only isoCode is read; ignoreUnknownKeys lets the response carry other fields.
                setToken(json.decodeFromString<ConfigModels.ActualCountryRoot>(result.value).isoCode)
                StringBuilder().append("actualCountry set to: ").append(currentToken)
                // Publishes the country and, when a config already exists (the built-in one from
                // getOrCreate counts), rebuilds the tables for it.
                onActualCountryChanged(currentToken)
            } else if (result is Result.Failure) {
                StringBuilder().append("Error getting actual(user) countryL:").append(result.code).append(":")
                    .append(result.error)
                // The lookup failure is reported with code 25000 and its own code kept as
                // originalCode; loading still continues below.
                configResultSubject?.onNext(
                    Result.Failure(messageCustom = result.messageCustom, code = 25000, originalCode = result.code)
                )
            }
            // Runs after the lookup. When the lookup failed, currentToken is still null and the
            // saved country takes its place; otherwise the looked-up country is saved.
            setSavedToken(preferences.getSavedToken())
            // Started in its own scope so the billing connection does not hold up loadConfig.
            CoroutineScope(Dispatchers.IO).launch {
                queryGoogleSubscriptions()
            }
            // Loads the config and then the status, in that order, inside this same job.
            loadConfig(reconnect = reconnect)
        }

        // Package broadcasts only match a filter that also declares the "package" data scheme.
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        filter.addDataScheme("package")
        context.registerReceiver(packageReceiver, filter)
        scheduleRefresh()
        // Set last, so a startup that returned early for lack of a network can run again.
        isStarted = true
    }

    fun getCountrySubject(): Observable<String> {
        return countrySubject as Observable<String>
    }

    fun setRestartPending() {
        // This sets isRefreshing, so the next consumeRestartFlag returns true without setting
        // PHVpnService.reloadPending.
        isRefreshing = true
    }

    fun getDomains(): ArrayList<String> {
        return domains
    }

    /**
     * Builds the message URL for the token and, when online, fetches it.
     */
    suspend fun tokenProcessor(token: String) {
        // Returns silently when the URL could not be built or there is no connection; otherwise
        // the server's answer is only inspected for a failure.
        val msgResult = buildMessageTokenUrl(token)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val isOnline = cm.activeNetworkInfo?.isConnected ?: false
        if (msgResult !is Result.Success || !isOnline) {
            return
        }
        val result = fetchJson(msgResult.value)
        when (result) {
            is Result.Failure -> {
                StringBuilder().append("Error:").append(result.error)
            }

            is Result.Success -> {
            }
        }
    }

    /**
     * Reads days until expiry from accountIapState and gives 0 when it is null.
     */
    fun getAccountStatusCode(): Int {
        return accountIapState?.daysUntilExpiry() ?: 0
    }

    fun getAppsSubject(): Observable<ArrayList<ServerEntry>> {
        return appsSubject as Observable<ArrayList<ServerEntry>>
    }

    /**
     * Returns whether a restart was requested and clears the request.
     */
    fun consumeRestartFlag(): Boolean {
        // A pending service restart wins and also sets PHVpnService.reloadPending. isRefreshing
        // is cleared only on a later call, so with both flags set two calls in a row return true.
        if (restartServicePending) {
            PHVpnService.reloadPending = true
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
        // Parses the config's address, which is the built-in one until a downloaded config
        // replaces it; with no config it gives null.
        val retval = IpRange.parseOrNull(configRoot?.address)
        StringBuilder().append("getVPNAddress()/300 - return retval=").append(retval)
        return retval
    }

    /**
     * Builds the URL for fetching the app config.
     */
    suspend fun buildConfigUrl(): Result<String> {
        // Builds the config URL from the identifier prefix, OS release, model and, once known, the
        // user's country; any exception becomes a Failure.
        return try {
            val sb = StringBuilder()
            sb.append(ApiHosts.url("https://app.api.vpnapp.example/v1/app/config"))

            sb.append(buildDeviceIdentifiers()) // e.g. hardware_id, serial, etc.

            sb.append("&os=" + Build.VERSION.RELEASE)
            val model = Build.MODEL
            if (model != null) {
                sb.append("&model=$model")
            }

            // Actual (user) country, if known:
            currentToken?.let { token ->
                sb.append("&user_country=$token")
                Log.v("RHAW3_URL", "Appending actualCountry=" + currentToken)
            }

            // The returned string is unencoded; fetchJson quotes illegal characters before
            // connecting.
            val finalUrl = sb.toString()
            StringBuilder().append("actualCountry=").append(currentToken)
            StringBuilder().append("config_url=").append(finalUrl)
            Result.Success(finalUrl)
        } catch (e: Exception) {
            Result.Failure(e, "Error while building Config URL.")
        }
    }

    /**
     * Same parse as getVPNAddress, without the log builder.
     */
    fun getConfigVpnAddress(): IpRange? {
        val address = configRoot?.address
        if (address != null) {
            return IpRange.parseOrNull(address)
        }
        return null
    }

    /**
     * Builds a string of device params appended to the config URL, e.g.:
     * "?hardware_id=xxx&serial=yyy&mac=zzz&platform=foo..."
     */
    @SuppressLint("MissingPermission")
    suspend fun buildDeviceIdentifiers(): String {
        // Builds the query string shared by the config, status, subscription and push URLs:
        // hardware id, serial, MAC, platform, app version and package name, in that order.
        val idSb = StringBuilder()
        val hardwareId = HardwareId.getHardwareId(context)
        hardwareId?.let {
            idSb.append("?hardware_id=$it")
        }

        // Attempt to get device serial:
        var serial: String? = null
        // On API 26 and above the serial comes from Build.getSerial; older releases read the
        // static Build.SERIAL field by reflection.
        try {
            serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial()
            } else {
                // A SecurityException from getSerial or a reflection error leaves serial null,
                // which is sent as not_available.
                val clazz = Class.forName("android.os.Build")
                val field = clazz.getField("SERIAL")
                field.get(null) as String
            }
        } catch (e: Exception) {
            // Not available
        }

        // The value "unknown", in any letter case, is treated like a missing serial.
        if (!serial.isNullOrEmpty() && !serial.equals("unknown", ignoreCase = true)) {
            idSb.append("&serial=$serial")
        } else {
            idSb.append("&serial=not_available")
        }

        // Attempt to get MAC addr:
        val macAddr = getMacAddress()
        // getMacAddress falls back to a default value, so not_available is sent only when that
        // comes back empty.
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
        // The package name is fixed here, not read from the context.
        idSb.append("&package_name=com.zentetra.vpn")
        StringBuilder().append("device_identifiers=").append(idSb)
        return idSb.toString()
    }

    // ---- from Configurator.4.kt
    val lock = Any()





    /**
     * Checked by getFixedAddresses and cleared by rebuildTables under lock.
     */
    val allowedPackages: MutableSet<String> = java.util.HashSet()

    /**
     * Regexes that getFixedAddresses checks; rebuildTables clears them under lock.
     */
    var patterns = ArrayList<Pattern>()
    var includes = ArrayList<String>()
    var excludes = ArrayList<String>()





    /**
     * Tries up to retries times to download, decrypt and parse the config. A new or changed config
     * is cached, set, turned into tables and signalled as ready. When every attempt fails, it
     * falls back to the cached config while that is unexpired, and otherwise reports the failure
     * on configResultSubject.
     */
    suspend fun refreshConfig(
        retries: Int = 3,
        retryDelayMillis: Long = 500L / 2,
        isRefresh: Boolean = false,
        isAmazonMarketPlaceChanged: Boolean = false,
        isOnDeviceBoot: Boolean = false
    ): Result<String> {
        var retryCount = 0
        // This default survives when decrypt returns null: that attempt counts as Failure 10005,
        // and the loop tries again.
        var result: Result<String> =
            Result.Failure(
                Exception("Unexpected Error"),
                "Unexpected Error", 10005, 0
            )

        // check if saved config expire
        val cached = Paper.book().read<String>("PAPER_CONFIG_KEY")
        // The cache holds the encrypted server payload, so it goes through the same decrypt and
        // parse as a fresh download.
        val cachedConfig = cached?.let { decrypt(it) }
        val oldConfigRoot = cachedConfig?.let { parseConfig(it) }
        // substringBefore(":") keeps what comes before the first colon, and substringAfter(":")
        // then finds no colon and returns it unchanged. So pkey "5000:abc" gives 5000. A missing
        // cache gives 0, and a non-numeric prefix throws NumberFormatException out of this
        // function.
        val oldConfigExpireTime: Long =
            oldConfigRoot?.pkey?.substringBefore(":")?.substringAfter(":")?.toLong() ?: 0

        // get current time
        val nowInLong: Long = Instant.now().toEpochMilli()
        do {
            // The delay comes before every attempt, the first one included, so with the defaults
            // there are at most three fetches, each 250 ms after the previous one.
            if (retries > 0) {
                delay(retryDelayMillis)
            }
            // The URL is rebuilt on each attempt, so a country set between attempts is picked up.
            val urlResult: Result<String> = buildConfigUrl()
            if (urlResult is Result.Success) {
                val payload = fetchJson(urlResult.value)
                if (payload is Result.Success) {
                    try {
                        val decrypted = decrypt(payload.value)

                        // A null decrypt (no hardware id, or a malformed payload) skips this
                        // attempt's processing and leaves the result as it was.
                        if (decrypted != null) {
                            val root = parseConfig(decrypted)
                            if (root != null) {
                                // Refresh the push token when the config asks for it
                                if (root.refreshPushToken == true && !DeviceType.isFireDevice(context)) {
                                    PushTokenManager.refreshToken(context)
                                }
                            }

                            // Sorts the match list of every proxy; the sorted lists are not kept
                            root?.apps?.mapNotNull { app ->
                                app.proxies?.mapNotNull { proxy -> proxy?.match?.positive?.sortedBy { it?.length } }
                            }

                            // On a periodic refresh, an unchanged and unexpired config returns at
                            // once, without rebuilding tables or signalling readiness.
                            if (oldConfigRoot != null && root != null && isRefresh && (oldConfigRoot == root) && (oldConfigExpireTime > nowInLong)) {
                                return payload
                            }

                            // Applies when a config with apps is already loaded and the download
                            // equals the cached one, unless the marketplace changed or the device
                            // just booted.
                            if (configRoot != null) {
                                val apps = configRoot?.apps
                                if (apps != null) {
                                    val hasApps = configRoot?.apps?.isNotEmpty() == true
                                    if (hasApps && oldConfigRoot != null && root != null && (oldConfigRoot == root) && !isAmazonMarketPlaceChanged && !isOnDeviceBoot) {
                                        // With a single Boolean argument this calls the
                                        // non-suspend overload, which only republishes the
                                        // catalogue; the cache write and setConfig below are
                                        // skipped.
                                        refreshConfig(false)
                                        readySubject?.onNext(true)
                                        return payload
                                    }
                                }
                            }

                            // Proceed only if config has changed
                            if (root != null) {
                                // A parsed config replaces the cached encrypted payload; an
                                // unparsable one leaves the old cache in place.
                                Paper.book().write("PAPER_CONFIG_KEY", payload.value)
                            }
                            // Runs even when root is null, which clears configRoot and sets
                            // isConfigLoaded to false.
                            setConfig(root)

                            // Fire devices only rebuild and signal readiness once the Amazon
                            // marketplace is known; onUserDataResponse refreshes again when it
                            // arrives.
                            if (DeviceType.isFireDevice(context)) {
                                val amazonMarketplace = amazonMarketplace
                                if (amazonMarketplace != null) {
                                    refreshConfig(true)
                                    readySubject?.onNext(true)
                                    completionCallback?.onComplete()
                                }
                            } else {
                                // true rebuilds every table from the new config before the
                                // catalogue is published and readiness is signalled.
                                refreshConfig(true)
                                readySubject?.onNext(true)
                                completionCallback?.onComplete()
                            }
                            result = payload  // Success path
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Code 10010 covers exceptions while decrypting, parsing or applying, and
                        // keeps the HTTP code of the download.
                        result = Result.Failure(e, "", 10010, payload.httpCode)
                    }
                } else if (payload is Result.Failure) {
                    // Code 10000 carries the fetch failure's message and HTTP code.
                    result = Result.Failure(null, payload.messageCustom, 10000, payload.httpCode)
                }
            } else {
                // Code 10030 means the URL itself could not be built.
                result = Result.Failure(null, "", 10030, null)
            }
            // The do-while runs the body at least once, so retries of 0 still makes one attempt,
            // with no delay.
            retryCount++
        } while (result is Result.Failure && retryCount < retries)

        if (result is Result.Failure) {
            // Fall back to the cached config while it has not expired
            if (oldConfigExpireTime != 0L && oldConfigExpireTime > nowInLong) {
                // The result holds the cached encrypted text, not the decrypted config.
                result = Result.Success(cached.toString())
                // A periodic refresh keeps whatever config is already loaded; only a first load
                // applies the cached one.
                if (!isRefresh) {
                    setConfig(oldConfigRoot)
                    if (DeviceType.isFireDevice(context)) {
                        val amazonMarketplace = amazonMarketplace
                        if (amazonMarketplace != null) {
                            refreshConfig(true)
                            readySubject?.onNext(true)
                            completionCallback?.onComplete()
                        }
                    } else {
                        refreshConfig(true)
                        readySubject?.onNext(true)
                        completionCallback?.onComplete()
                    }
                }
                return result
            }
            // configResultSubject hears of a failure only when no valid cache covers it.
            configResultSubject?.onNext(result)
        }
        return result
    }

    fun getAppObservable(): Observable<ServerEntry> {
        return homeSubject as Observable<ServerEntry>
    }

    // ---- from Configurator.5.kt








    var connected2 = false

    /**
     * The config's DNS list is joined with ", " into one string for IpRange.parse; ranges with no
     * InetAddress are dropped, and a missing list gives an empty array.
     */
    fun resolveConfigAddresses(): Array<InetAddress> {

        val ips = (configRoot?.dns?.joinToString()?.let { IpRange.parse(it) } ?: emptyArray())
        return ips.mapNotNull { it.toInetAddress() }.toTypedArray()

    }

    /**
     * Resets the login and in-app flags, then rebuilds billing. It fetches the account status with
     * retries and, on failure, falls back to the stored status while it is unexpired; whichever
     * status results goes through updateAccountStatus.
     */
    suspend fun refreshStatus(retries: Int = 3, retryDelayMillis: Long = 500L / 2): Result<String> {

        // With isInitialized and enabled both cleared, updateAccountStatus cannot save a status
        // until this call's server result and a fresh in-app result have both arrived.
        setLoggedIn(false)
        enabled = false
        setAccountStatus(null)
        // On Google devices a successful billing connection also starts refreshConfig, so each
        // status refresh triggers a config refresh too.
        setupBilling()
        var result: Result<String> = Result.Failure(Exception("Unexpected Error"))
        // TERMINATED is what gets applied when every attempt fails and no unexpired stored status
        // exists.
        var status: AccountStatus? = AccountStatus(AccountStatusType.TERMINATED.name)

        var attempt = 0
        do {
            if (retries > 0) {
                delay(retryDelayMillis)
            }
            val tokenResponse = buildStatusUrl()
            if (tokenResponse is Result.Success) {
                val statusResponse = fetchJson(tokenResponse.value)
                when (statusResponse) {
                    is Result.Success -> {
                        try {
                            val json = Json { ignoreUnknownKeys = true }
                            // A body that decodes to null leaves status null, which
                            // updateAccountStatus then ignores.
                            status = json.decodeFromString<AccountStatus?>(statusResponse.value)
                            if (status != null) {
                                accountFlow?.onNext(status.toUiState())
                            }
                            result = statusResponse
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            // Code 20010 is a decoding failure; status keeps its previous value.
                            result = Result.Failure(ex, "", 20010, statusResponse.httpCode)
                        }
                    }
                    is Result.Failure -> {
                        "Error:${statusResponse.error}"
                        // Code 20000 is a fetch failure, with the HTTP code carried over.
                        result = Result.Failure(messageCustom = statusResponse.messageCustom, code = 20000, httpCode = statusResponse.httpCode)
                    }
                }
            } else {
                // Code 20030 means the status URL could not be built.
                result = Result.Failure(messageCustom = "", code = 20030)
            }
            attempt++
        } while (attempt < retries && result is Result.Failure)

        // On failure, keep the stored account status until it expires
        if (result is Result.Failure) {
            val preferences = AppPreferences.getInstance(context)
            // The expiry is set by updateAccountStatus to 24 hours after the last save, so a
            // stored status is reused for up to a day of failed refreshes.
            if (System.currentTimeMillis() < preferences.accountStatusExpiry) {
                status = AccountStatus(preferences.accountStatus)
            } else {
                // Subscribers hear of the failure only once no unexpired stored status exists.
                getTokenStream()?.onNext(result)
            }
        }

        // Sent as the server status, which also sets isInitialized inside updateAccountStatus.
        updateAccountStatus(status, null)

        return result

    }

    fun getDeviceId(): String? {
        return HardwareId.getHardwareId(context)
    }

        /**
     * Returns a fake address for the specified host name, creating and caching one on first use.
     *
     * @param domainName domain name
     * @return fake address for the specified host name, or null when it could not be created.
     */
    fun getFakeAddress2(domainName: String): InetAddress? {
        // A domain keeps the same address once one is created, because later calls return the
        // cached entry.
        var address = fakeAddresses[domainName]
        if (address == null) {
            // The offset is computed from currentServer's address plus the cache size, so each new
            // domain gets the next value after the last one. currentServer must be non-null, or
            // the !! throws NullPointerException.
            val offset = FakeAddressGenerator.addressToLong(currentServer?.toInetAddress()?.address!!) + fakeAddresses.size
            address = try {
                // getByAddress with a host name binds the domain to the address, so hostName on
                // the result returns the domain without a DNS lookup.
                InetAddress.getByAddress(domainName, FakeAddressGenerator.longToAddress(offset))
            } catch (e: UnknownHostException) {
                "unexpected exception $e"
                null
            }
            if (address != null) {
                // A failed creation is not cached, so the next call tries again with the same
                // offset.
                fakeAddresses[domainName] = address
            }
        }
        "getFakeAddress()/200 - return=$address"
        return address

    }
         /**
     * Disconnect from VPN
     */
    fun disconnect() {
        // connected2 is the last recorded connected state. When it is true, automatic reconnect is
        // turned off and startup is called, which returns at once when startup has already
        // completed.
        if (connected2) {
            autoReconnect = false
            startup(false)
            connected = true
        } else {
            connected = true
        }
    }

    fun getStatusFlow(): BehaviorSubject<ConfigPayload> {
        return accountSubject!!
    }

    /**
     * Does not rebuild tables; callers follow it with refreshConfig(true) when the new config
     * should take effect.
     */
    fun setConfig(root: ConfigRoot?) {
        configRoot = root
        isConfigLoaded = root != null
    }

    /** Publishes the service catalogue built from the loaded config. */
    fun applyRules() {
        // false means that on Fire devices nothing is published until amazonMarketplace is known.
        reportSupportedCountries(false)
    }

    /**
     * Not a suspend function: it calls the Boolean overload of refreshConfig, which rebuilds the
     * tables for the new country whenever any config is set.
     */
    fun onActualCountryChanged(country: String?) {
        countrySubject?.onNext(country ?: "")
        if (configRoot != null) {
            // The rebuild happens on the calling coroutine, inside the startup job.
            refreshConfig(true)
        }
    }

    /** Without a located country the last saved one stands in; a located one is saved. */
    fun setSavedToken(saved: String?) {
        if (currentToken == null) {
            currentToken = saved
        } else {
            AppPreferences.getInstance(context).setSavedToken(currentToken)
        }
    }

    /**
     * The config must load before the status, because the status request and its follow-up billing
     * setup rely on the tables and country set here.
     */
    suspend fun loadConfig(reconnect: Boolean) {
        autoReconnect = reconnect
        refreshConfig(isOnDeviceBoot = isOnDeviceBoot)
        refreshStatus()
    }

    // ---- from Configurator.2.kt
    private val configLock: Any = Any()
    private val statusLock: Any = Any()
    private val routeLock: Any = Any()
    private val appPackages: Set<String> = LinkedHashSet()

    /**
     * Backing field of currentToken: the location ISO code, or the saved one used in its place.
     */
    private var token: String? = null
    private var configLoaded: Boolean = false
    private var statusLoaded: Boolean = false
    private var vpnServiceManager: VpnServiceManager? = null

    val userDataResponse: BehaviorSubject<UserDataResponse>? get() = userDataSubject

    val productDetailsResponse: BehaviorSubject<ProductDataResponse>? get() = productDataSubject

    /**
     * Two aliases give accountFlow (server status responses), and two others give accountSubject
     * (startup and saved status changes); subscribers must pick the right one.
     */
    val accountStatusStream: Observable<ConfigPayload>
        get() = accountFlow as Observable<ConfigPayload>

    val statusStream: BehaviorSubject<ConfigPayload>? get() = accountFlow
    val accountStatusTypedStream: Observable<ConfigPayload>
        get() = accountSubject as Observable<ConfigPayload>

    /**
     * Written by setToken and setSavedToken; null until the location lookup or a saved value sets
     * it.
     */
    var currentToken: String?
        get() = this.token
        set(value) { this.token = value }

    val purchaseStatusSubject: BehaviorSubject<IapData>? get() = iapDataSubject

    /** Emits true each time a loaded config is ready; the presenter then asks the VPN consent. */
    fun getPurchasedSubject(): Observable<Boolean> = readySubject as Observable<Boolean>

    /** The account's id from the loaded config, shown as the account name; "" before one loads. */
    fun readConfigFile(): String = configRoot?.uid ?: ""




    /**
     * Google devices get a new billing client that reloads the config and product details once
     * connected. Fire devices get a new SubscriptionManager whose user, product and receipt
     * subjects are routed to the companion handlers on the main thread.
     */
    fun setupBilling() {
        if (!DeviceType.isFireDevice(context)) {

            // element is assigned only here, so every purchase update starts from TERMINATED.
            val accountStatus = Ref.ObjectRef<AccountStatus?>().apply {
                this.element = AccountStatus(AccountStatusType.TERMINATED.name)
            }

            // Routes purchase updates to the shared handler, which decides the status and
            // acknowledges purchases.
            purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
                onPurchasesQueried(
                    accountStatus.element,
                    this, billingResult, purchases
                )
            }

            // Acknowledgement results are only passed to logBillingResult.
            acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
                logBillingResult(
                    billingResult
                )
            }

            // enablePendingPurchases is required by the Play Billing library before build.
            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesListener!!)
                .enablePendingPurchases()
                .build()


            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // A successful connection refreshes the config with the default arguments:
                        // three attempts, no periodic shortcut.
                        coroutineScope.launch { refreshConfig() }

                        // Only the subscription product "standard_subscription" is queried.
                        val productList = listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("standard_subscription")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        )
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder().setProductList(productList)
                                .build()

                        billingClient!!.queryProductDetailsAsync(
                            queryProductDetailsParams
                        ) { billingResult2, productDetailsList ->
                            if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
                                val size = productDetailsList.size
                                "Billing: googleProductDetailsList size: $size"
                                // launchBillingFlow and getProductDetailsList read this list; it
                                // keeps its previous value when the query fails.
                                productDetails = productDetailsList
                                productDetailsSubject?.let { subject ->
                                    productDetails?.let { subject.onNext(ArrayList(it)) }
                                }
                            }
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })


        } else {
            // Clears the earlier setup's subscriptions before new ones are added, so each subject
            // has a single consumer.
            disposables?.clear()
            val subscriptionManager = SubscriptionManager(
                context,
                instance
            )
            this.subscriptionManager = subscriptionManager
            val asyncObserver = PurchasingObserver(subscriptionManager)

            // The subjects are subscribed on IO but observed on the main thread, where the
            // companion handlers run.
            disposables?.add(userDataSubject!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { response ->
                    onUserDataResponse(this, response)
                })

            disposables?.add(
                productDataSubject!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe { response ->
                        onProductDataResponse(this, response)
                    })

            disposables?.add(
                iapDataSubject!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe { iapData ->
                        onUserIapData(this, iapData)
                    })


            // The SDK takes its listener and these requests on the main thread (it makes a Handler
            // at its first call); setup runs on an IO thread.
            handler.post {
            // Registering the listener must come before the product and user requests, or their
            // responses have no listener.
            PurchasingService.registerListener(context, asyncObserver)

            val skuSet: HashSet<String> = HashSet<String>()

            // build flavour; only the Fire TV flavours sell an Amazon subscription
            val subName = when ("androiddevices") {
                "firetv" -> "sl-firetv-sub"
                "firetvsports" -> "sl-sports-firetv-sub"
                else -> null
            }

            // With no subscription name the set stays empty and no product request is made (the
            // store refuses an empty one).
            if (subName != null) {
                skuSet.add(subName)
                PurchasingService.getProductData(skuSet)
            }

            PurchasingService.getUserData()
            // Runs after the requests are queued.
            asyncObserver.clearPendingReceipts()
            } // handler.post

            // Runs in a scope of its own, separate from the shared coroutineScope.
            CoroutineScope(Dispatchers.IO).launch {
                proxyKeyRefreshCoroutine(this@Configurator)
            }
        }
    }

    /**
     * Builds the subscription report URL from the identifier prefix plus the token and expiry.
     * Callers pass "" for expiry, which appends an empty "&sub_expiry=".
     */
    private suspend fun buildSubscriptionUrl(subToken: String?, subExpiry: String?): Result<String> {
        return try {
            val url = StringBuilder()
                .append(ApiHosts.url("https://app.api.service.example/v1/app/subscription"))
                .append(buildDeviceIdentifiers())

            if (subToken != null) {
                url.append("&sub_token=$subToken")
            }

            if (subExpiry != null) {
                url.append("&sub_expiry=$subExpiry")
            }

            "Built  subscription_url=$url"
            return Result.Success(url.toString())
        } catch (e: Exception) {
            return Result.Failure(e, "Error while building Subscription URL.")
        }
    }

    /**
     * Without a pkey in the config nothing is checked. Otherwise every address whose last attempt
     * did not use the current key gets a new authorization in the background.
     */
    fun checkProxyAuthorization(addrs: Array<InetAddress>) {
        val pkey = configRoot?.pkey
        if (pkey.isNullOrBlank()) {
            return
        }
        // Port "20000" is used when the config gives none.
        val port = configRoot?.proxyAuthPort ?: "20000"
        addrs.forEach { address ->
            val lastCheckKey =
                addressRouteTable[address]?.checkKey
            // A successful attempt keeps the sent key, so that address is skipped until pkey
            // changes; a failed one stored "failed" and is retried.
            val areKeysEqual =
                configRoot?.pkey?.equals(lastCheckKey) ?: false

            if (areKeysEqual) {
                return@forEach
            } else {
                // Authorization runs off the caller's thread; getFixedAddresses calls this while
                // holding its lock.
                coroutineScope.launch {
                    val proxyAuth = Companion.ProxyAuthLog(
                        configRoot?.pkey, null
                    )
                    Companion.authorizeProxy(address, port, proxyAuth)
                    // Written only after the attempt finishes, so lookups made meanwhile start
                    // further attempts for the same address.
                    addressRouteTable[address] = proxyAuth
                }
            }
        }
    }


    // expects "<16-character IV>:<Base64 data>", keyed by the hashed device keys
    private fun decrypt(encrypted: String): String? {
        // Returns null when there is no hardware id, when the part before the first colon is not
        // exactly 16 characters, or when nothing follows the colon.
        val deviceKeys = HardwareId.getHardwareId(context)

        if (deviceKeys != null) {
            val hardwareKey = hashSha1(deviceKeys)
            // The SHA-1 hex string is 40 characters; doubling it and keeping 32 gives its first 32
            // characters, used as 32 key bytes, which is an AES-256 key.
            val key = (hardwareKey + hardwareKey).take(32)

            // With no colon this gives "", whose length fails the 16-character check.
            val split = encrypted.substringBefore(":", "")

            if (split.length == 16) {
                val ivBytes = encrypted.substringAfter(":", "")

                if (ivBytes.isNullOrEmpty() == false) {
                    val rawKey = key.toByteArray()
                    // NO_PADDING lets the Base64 text arrive without trailing '=' characters.
                    val encryptedData = Base64.decode(ivBytes, Base64.NO_PADDING)
                    // OFB is a stream mode, so NoPadding works for any data length and the
                    // plaintext is as long as the ciphertext.
                    val cipher = Cipher.getInstance("AES/OFB/NoPadding")
                    val keySpec = SecretKeySpec(rawKey, 0, rawKey.size, "AES")
                    // The 16 characters before the colon are used as the raw IV bytes.
                    val iv = IvParameterSpec(split.toByteArray())
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
                    // The bytes are decoded with the platform default charset.
                    return String(cipher.doFinal(encryptedData))
                }
            }
        }
        return null
    }


    fun onBuyClick() {
        // The flavour string selects the else branch here, so requestId is null and no Amazon
        // purchase starts.
        val requestId: RequestId? = when ("androiddevices") {
            "firetv" -> PurchasingService.purchase("sl-firetv-sub")
            "firetvsports" -> PurchasingService.purchase("sl-sports-firetv-sub")
            else -> null
        }

        "onBuyMagazineClick: requestId ($requestId)"
    }

    fun launchBillingFlow(activityContext: Context, token: String) {
        // Uses the first queried product with the caller's offer token; with no product details it
        // only shows a toast.
        if (!productDetails.isNullOrEmpty()) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails!![0])
                    .setOfferToken(token).build()
            )
            // activityContext must be an Activity, or the cast throws; a missing client ends the
            // call silently.
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
            (billingClient ?: return).launchBillingFlow(activityContext as Activity, billingFlowParams.build())
        } else {
            Toast.makeText(this.context, "SKU Details not found.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns installed packages that appear in domains, so the result is empty until
     * rebuildTables has filled domains.
     */
    fun findInstalledApps(): ArrayList<String> {
        val packageManager = context.packageManager

        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        val installedPackages = installedApps.mapNotNull { it.packageName }

        // intersect keeps the order of the installed list.
        return installedPackages.intersect(domains).toCollection(ArrayList())
    }


    /**
     * Reads accountStatus, not the stored preference, so it follows the last status chosen in
     * memory.
     */
    val isSubscriptionActive: Boolean
        get() {
            try {
                // The status is upper-cased and trimmed, so " active" matches ACTIVE.
                val status = accountStatus?.status?.uppercase(Locale.getDefault())?.trim()
                if (!status.isNullOrEmpty()) {
                    return when (AccountStatusType.valueOf(status)) {
                        AccountStatusType.ACTIVE -> true
                        AccountStatusType.IN_TRIAL -> true
                        // LOADING counts as active, so a status still loading does not block the
                        // user.
                        AccountStatusType.LOADING -> true
                        AccountStatusType.GOOGLE_ACTIVE -> true
                        AccountStatusType.AMAZON_ACTIVE -> true
                        else -> false
                    }
                }
            } catch (e: IllegalArgumentException) {
                // status text that is not a known status type counts as inactive
            }
            return false
        }

    /// handles config and status refresh messages
    suspend fun processMessage(message: String) {
        "messageProcessor($message)"

        val jsonConfig = Json {
            ignoreUnknownKeys = true
        }
        // Malformed JSON throws out of decodeFromString to the caller.
        val parsedMessage = jsonConfig.decodeFromString<Message>(message)

        // Only config/refresh and status/refresh have an effect; other noun or verb values are
        // ignored.
        when (parsedMessage.noun) {
            "config" -> {
                when (parsedMessage.verb) {
                    "refresh" -> {
                        // The config refresh is launched and not waited for, while the status
                        // refresh below completes before this function returns.
                        coroutineScope.launch {
                            proxyKeyRefreshCoroutine(this@Configurator)
                        }
                    }
                }
            }

            "status" -> {
                when (parsedMessage.verb) {
                    "refresh" -> {
                        refreshStatus()
                    }
                }
            }
        }
    }

    // ─── Connectivity Monitoring ──────────────────────────────────────────────

    /**
     * Compares the given network state with the cached one.
     *
     * @param set If `true`, stores the given values as the new cached state.
     * @return    `true` if the given state matches the cached state.
     */
    @Synchronized
    fun updateNetworkState(
        connected: Boolean,
        type: Int,
        name: String?,
        extraInfo: String?,
        set: Boolean,
    ): Boolean {
        // lastServiceId is null until a state is first stored, so the first call always reports a
        // change even when the values match.
        val hasNotChanged = connected == connected2 &&
                lastServiceId != null &&
                type == lastServiceId &&
                lastCountry == name &&
                networkExtraInfo == extraInfo

        // With set true the state is stored after the comparison, so the return value describes
        // the previous state.
        if (set) {
            connected2 = connected
            lastServiceId = type
            lastCountry = name
            networkExtraInfo = extraInfo
        }

        return hasNotChanged
    }


    // ─── Config Parsing ───────────────────────────────────────────────────────

    /**
     * Parses a raw JSON string into a [ConfigRoot] model object.
     *
     * @return The parsed [ConfigRoot], or `null` if parsing fails.
     */
    fun parseConfig(json: String): ConfigRoot? {
        // ignoreUnknownKeys lets the server add fields; any other decoding problem gives null
        // instead of an exception.
        return try {
            val jsonFormat = Json {
                ignoreUnknownKeys = true
            }
            jsonFormat.decodeFromString<ConfigRoot>(json)
        } catch (e: Exception) {
            null
        }
    }

    // ─── Rule Engine ──────────────────────────────────────────────────────────

    /**
     * Applies the rules, first rebuilding the include/exclude patterns when
     * [needsBuildIncludeExcludePatterns] is set and a config is loaded.
     */
    fun refreshConfig(needsBuildIncludeExcludePatterns: Boolean) {
        if (needsBuildIncludeExcludePatterns && configRoot != null) {
            rebuildTables()
        }
        applyRules()
    }

    // ---- from Configurator.3.kt
    var accountStatus2: AccountStatus? = null

    /**
     * Set when an in-app status arrives and cleared by refreshStatus; together with isInitialized
     * it gates saving the status.
     */
    private var enabled = false

    var names = ArrayList<String>()


    /**
     * The same completion subject that refreshConfig completes after applying a config.
     */
    fun getSettingsStore(): CompletableSubject? {
        return completionCallback
    }





    fun getAppContext(): Context {
        return context
    }



    /**
     * Reads the active network the same way startup does and disconnects when a connected network
     * differs from the cached one.
     */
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
        if (networkExtra == null && networkType == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ssid = wifiManager.connectionInfo.ssid
            networkExtra = ssid
        }
        // `and` does not short-circuit: updateNetworkState is called even when not connected
        if (connected and !updateNetworkState(connected, networkType, networkName, networkExtra, true)) {
            // For example, moving from Wi-Fi "A" to Wi-Fi "B" changes the extra info,
            // updateNetworkState returns false, and disconnect runs.
            disconnect()
        }


    }

    /**
     * Merges a server status and a store status into accountStatus, then saves and publishes it
     * when both a server result and an in-app result have arrived since the last refreshStatus.
     * Each call passes only one of the two arguments.
     */
    @Synchronized
     fun updateAccountStatus(slAccountStatus: AccountStatus?, inAppAccountStatus: AccountStatus?) {
        // Keeps the latest server status, so the in-app branch can fall back to it.
        if(slAccountStatus!=null){
            accountStatus2 = slAccountStatus
        }

        if (slAccountStatus != null) {
            isInitialized = true

            // An ACTIVE server status always wins over whatever is current.
            if (slAccountStatus.parseStatus() == AccountModels.AccountStatusType.ACTIVE) {
                accountStatus = slAccountStatus
            } else {
                // A non-active server status is applied only after an in-app result has been seen,
                // and never over a store subscription. For example, with GOOGLE_ACTIVE current and
                // a server TRIAL_ENDED, GOOGLE_ACTIVE stays.
                if (enabled) {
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
            // Marks that an in-app result has arrived; before this, non-active server statuses are
            // not applied.
            enabled = true

            // An active store subscription always replaces the current status.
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


        val prefs = AppPreferences.getInstance(context)

        // Nothing is saved or published until both flags are set.
        if (isInitialized && enabled) {
            // Compared against a status built from the saved string, so an unchanged status is
            // neither saved nor published again.
            if(accountStatus!=AccountStatus(prefs.getAccountStatus())){

                appliedAccountStatus=accountStatus
                // A null status is saved as TRIAL_ENDED.
                prefs.saveStatus(accountStatus?.status?:AccountModels.AccountStatusType.TRIAL_ENDED.name)
                // 86,400 seconds is 24 hours; refreshStatus reuses the saved status until then.
                prefs.saveExpiry(Instant.now().plusSeconds(86400L).toEpochMilli())
                appliedAccountStatus?.let {
                    getStatusFlow()?.onNext(it.toUiState())
                }
            }
        }

        // VpnService.prepare returns an Intent while the user's VPN consent is outstanding and
        // null once granted; startIfStopped is called only in the first case.
        if (isInitialized&&enabled&& VpnService.prepare(context.applicationContext) != null) {
            vpnService?.startIfStopped()
        }
    }

    // ---- from Configurator.6.kt




    fun reportSupportedCountries(fromAmazon: Boolean) {
        // Fire devices match marketplace countries against the Amazon marketplace country
        if (DeviceType.isFireDevice(context)) {
            // Fire devices skip publishing until the Amazon marketplace is known, unless the call
            // comes from the Amazon path.
            if (!fromAmazon && amazonMarketplace == null) {
                return
            }

            // Each config app becomes one catalogue entry. On Fire devices the restricted checks
            // compare marketplace countries with amazonMarketplace; the non-Fire branch below uses
            // the country field.
            val cr = configRoot
            if (cr?.apps != null) {
                val entryList = ArrayList<ServerEntry>()
                // Computed once and reused for every app.
                val installedSupportedServices = findInstalledApps()

                for (e in cr.apps) {
                    val se = e.buildRequest()
                    // An entry that lists several countries but not the current one gains it when
                    // some marketplace sells everywhere ("*") or in the current country, and the
                    // entry has no download URL.
                    if (se.countries.size > 1 && !se.countries.contains(currentToken)) {
                        val hasUS =
                            e.marketPlaces?.any { mp -> mp?.countries?.contains("*") ?: false }
                                ?: false
                        val marketPlaceHasCountry =
                            e.marketPlaces?.any { mp -> mp?.countries?.contains(currentToken) ?: false }
                                ?: false
                        if (hasUS || marketPlaceHasCountry) {
                            if (se.downloadUrl.isNullOrEmpty()) {
                                se.countries.add(currentToken)
                            }
                        }
                    }
                    // The entry's selected country comes from the table built by rebuildTables.
                    se.country = countryByService[se.serviceId]
                    val packageNames = e.marketPlaces?.mapNotNull { it?.packageName } ?: emptyList()
                    // An installed marketplace package is preferred; only when none is installed
                    // does an installed sideload package count.
                    var installedPackageNames = installedSupportedServices.intersect(packageNames)

                    if (installedPackageNames.isEmpty()) {
                        val installedPackageNameHelper = ArrayList<String>()
                        for (pn in installedSupportedServices) {
                            if (e.sideload != null && e.sideload!!.packageName.equals(pn)) {
                                installedPackageNameHelper.add(pn)
                            }
                        }
                        installedPackageNames = installedPackageNameHelper.toSet()
                    }

                    // The first installed match becomes the package name, or "" when nothing is
                    // installed.
                    se.packageName = installedPackageNames.elementAtOrNull(0) ?: ""

                    // Restricted unless some marketplace sells everywhere or in the Amazon
                    // marketplace's country.
                    se.restricted =
                        !(e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                            ?.contains("*") == true ||
                            e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                                ?.contains(amazonMarketplace) == true)
                    // For an app that is not installed, a marketplace matching the country
                    // supplies the asin and a package to offer. A matching marketplace without a
                    // package marks the entry restricted, and a later match in the loop can
                    // overwrite an earlier one.
                    if (installedPackageNames.isEmpty()) {
                        if (e.marketPlaces != null) {
                            for (marketPlace in e.marketPlaces) {
                                if (marketPlace != null && marketPlace.countries != null) {
                                    for (country in marketPlace.countries) {
                                        if (country.equals(amazonMarketplace) || country.equals("*")) {
                                            //we are positive at this point that the marketplace country is compatible with our country. We set package name here in case it is provided
                                            if (marketPlace.asin != null) {
                                                se.asin = marketPlace.asin
                                            }
                                            if (marketPlace.packageName.isNullOrEmpty() == false) {
                                                se.packageName = marketPlace.packageName
                                            } else {
                                                //no package name: marking as restricted
                                                se.restricted = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Falls back to the sideload package and download URL when no marketplace
                    // supplied a package and the entry allows sideloading.
                    if (se.packageName.length == 0 && se.sideloadable) {
                        se.packageName = e.sideload?.packageName ?: ""
                        se.downloadUrl = e.sideload?.downloadUrl ?: ""
                    }
                    // installed reflects only what is on the device, not a package name picked
                    // from a marketplace.
                    var isInstalled = !installedPackageNames.isEmpty()
                    se.installed = isInstalled
                    entryList.add(se)
                }

                // Sends the whole list at once, replacing the previous catalogue for subscribers.
                appsSubject?.onNext(entryList)
            }
        } else {
            // Same steps as the Fire branch, except that the country field, set through
            // setCountry, replaces amazonMarketplace in the restricted checks.
            val cr = configRoot
            if (cr?.apps != null) {
                val entryList = ArrayList<ServerEntry>()
                val installedSupportedServices = findInstalledApps()
                for (e in cr.apps) {
                    val se = e.buildRequest()
                    if (se.countries.size > 1 && !se.countries.contains(currentToken)) {
                        val hasUS =
                            e.marketPlaces?.any { mp -> mp?.countries?.contains("*") ?: false }
                                ?: false
                        val marketPlaceHasCountry =
                            e.marketPlaces?.any { mp -> mp?.countries?.contains(currentToken) ?: false }
                                ?: false
                        if (hasUS || marketPlaceHasCountry) {
                            if (se.downloadUrl.isNullOrEmpty()) {
                                se.countries.add(currentToken)
                            }
                        }
                    }
                    se.country = countryByService[se.serviceId]
                    val packageNames = e.marketPlaces?.mapNotNull { it?.packageName } ?: emptyList()
                    var installedPackageNames = installedSupportedServices.intersect(packageNames)

                    if (installedPackageNames.isEmpty()) {
                        val installedPackageNameHelper = ArrayList<String>()
                        for (pn in installedSupportedServices) {
                            if (e.sideload != null && e.sideload!!.packageName.equals(pn)) {
                                installedPackageNameHelper.add(pn)
                            }
                        }
                        installedPackageNames = installedPackageNameHelper.toSet()
                    }

                    se.packageName = installedPackageNames.elementAtOrNull(0) ?: ""

                    // Here country is the class field, since no local variable of that name is in
                    // scope.
                    se.restricted =
                        !(e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                            ?.contains("*") ?: false ||
                                (e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                                    ?.contains(country)
                                    ?: false))
                    if (installedPackageNames.isEmpty()) {
                        if (e.marketPlaces != null) {
                            for (marketPlace in e.marketPlaces) {
                                if (marketPlace != null && marketPlace.countries != null) {
                                    for (country in marketPlace.countries) {
                                        // The loop variable country shadows the field, which is
                                        // why the field is written this.country in this
                                        // comparison.
                                        if (country.equals(this.country) || country.equals("*")) {
                                            //we are positive at this point that the marketplace country is compatible with our country. We set package name here in case it is provided
                                            if (marketPlace.asin != null) {
                                                se.asin = marketPlace.asin
                                            }
                                            if (marketPlace.packageName.isNullOrEmpty() == false) {
                                                se.packageName = marketPlace.packageName
                                            } else {
                                                //no package name: marking as restricted
                                                se.restricted = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (se.packageName.length == 0 && se.sideloadable) {
                        se.packageName = e.sideload?.packageName ?: ""
                        se.downloadUrl = e.sideload?.downloadUrl ?: ""
                    }
                    var isInstalled = !installedPackageNames.isEmpty()
                    se.installed = isInstalled
                    entryList.add(se)
                }
                // Published even when no app is installed, so the UI always gets the full
                // catalogue.
                appsSubject?.onNext(entryList)
            }
        }
    }



    /**
     * Holding lock keeps the four rule maps consistent with one rebuild. With no config the result
     * is an empty array; null means no fixed addresses apply to this name.
     */
    fun getFixedAddresses(domainName: String): Array<InetAddress>? {
        synchronized(lock) {
            if (configRoot == null) {
                return emptyArray()
            }

            // A LinkedHashSet keeps rule order and drops ranges repeated by several rules.
            val adds = LinkedHashSet<IpRange>()

            var found = false
            // By application rules
            adds.addAll(appRules[domainName] ?: emptyList())

            // A name in the negative app rules gets no fixed addresses, whatever the domain rules
            // say.
            if (adds.size > 0) {
                return null
            }
            // find() matches anywhere in the name, so a pattern "cdn" also matches
            // "x.cdn.example".
            for ((key, value) in appPatternRules) {
                val m = key.matcher(domainName)
                if (m.find()) {
                    adds.addAll(value)
                }
            }

            if (adds.size > 0) {
                return null
            }

            // By domain rules
            found = domainRanges.containsKey(domainName)

            // Exact domain ranges come first, then ranges from every matching pattern; all matches
            // are merged.
            adds.addAll(domainRanges[domainName]?.toMutableList() ?: emptyList())

            for ((key, value) in patternRules) {
                val m = key.matcher(domainName)
                if (m.find()) {
                    adds.addAll(value)
                }
            }

            found = allowedPackages.contains(domainName)

            if (!found) {
                for (re in patterns) {
                    if (re.matcher(domainName).find()) {
                        found = true
                        break
                    }
                }
            }

            // Ranges with no address are dropped.
            val res: Array<InetAddress> = adds.mapNotNull {
                it.getAddress()
            }.toTypedArray()

            // Rules that matched but gave no usable address also give null.
            if (res.isEmpty()) {
                return null
            }

            res.contentToString().startsWith("[ip6-")

            // Only starts background authorization for these addresses; the result is returned
            // without waiting for it.
            checkProxyAuthorization(res)

            return res
        }
    }

    // ---- from Configurator.7.kt
@SuppressLint("StaticFieldLeak")
    private var service: String? = null
    private var isLicenseFetching: Boolean = false
    /**
     * Packages of apps whose chosen country differs from the current one; rebuildTables fills it
     * and listInstalledServicePackages reads it.
     */
    private var allowedPackages2 = arrayListOf<String>()
    private val pendingHosts = arrayListOf<String>()


    /**
     * The same name as subscriptionsDbName.
     */
    val DATABASE_NAME: String = subscriptionsDbName




    /**
     * Fetches the JSON document at [jsonUrl] with a plain HTTP GET.
     */
    suspend fun fetchJson(jsonUrl: String): Result<String> {
        // Issues a GET with 10-second timeouts and returns the body as text. SSL and socket errors
        // map to code 1001 with httpCode 0; other errors carry the response code when a connection
        // exists.
        var connection: HttpURLConnection? = null

        try {
            val url = URL(jsonUrl)
            // The seven-argument URI constructor quotes illegal characters, so a model name like
            // "TV Box" is sent as "TV%20Box".
            val uri = URI(
                url.protocol,
                url.userInfo,
                url.host,
                url.port,
                url.path,
                url.query,
                url.ref
            )
            val newURL: URL = uri.toURL()

            "calling_url=$newURL"

            // as? gives null for a connection that is not HTTP, which leads to the fallback after
            // the try.
            connection = (URL(newURL.toString()).openConnection() as? HttpURLConnection)

            // Every path through this block returns or throws, so a non-null connection never
            // reaches the fallback.
            connection?.apply {
                connectTimeout = 10000
                readTimeout = 10000

                // Set request method
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")

                // Read response
                val text =
                    InputStreamReader(inputStream, Charsets.UTF_8).buffered().readText()

                "SLConfigProvider:Raw = ${text.length}"

                // Success path
                return Result.Success(text)
            }
        } catch (e: SSLHandshakeException) {
            // SSLHandshakeException is a subclass of SSLException, so it is caught first to keep
            // its own message.
            e.printStackTrace()
            return Result.Failure<String>(
                error = e,
                messageCustom = "SSLHandshakeException",
                code = 1001,
                httpCode = 0
            )
        } catch (e: SSLException) {
            e.printStackTrace()
            return Result.Failure<String>(
                error = e,
                messageCustom = "SSLException",
                code = 1001,
                httpCode = 0
            )
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            return Result.Failure<String>(
                error = e,
                messageCustom = "Please check your network connection",
                code = 1001,
                httpCode = 0
            )
        } catch (e: SocketException) {
            e.printStackTrace()
            return Result.Failure<String>(
                error = e,
                messageCustom = "Please check your network connection",
                code = 1001,
                httpCode = 0
            )
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            return Result.Failure<String>(
                error = e,
                messageCustom = "Please check your network connection",
                code = 1001,
                httpCode = 0
            )
        } catch (e: Exception) {
            // HttpURLConnection throws from inputStream for HTTP 400 and above, so an error status
            // lands here. A 404, for example, gives httpCode 404 and a null code.
            e.printStackTrace()
            if (connection != null) {
                connection.responseCode
                return Result.Failure<String>(
                    error = e,
                    messageCustom = "Unknown error",
                    httpCode = connection.responseCode
                )
            }
            // Without a connection, httpCode is 0.
            return Result.Failure<String>(
                error = e,
                messageCustom = "Unknown error",
                httpCode = 0
            )
        }

        // Fallback if no HTTP connection could be opened
        return connection?.let {
            // Reached only when the connection cast gave null, so in practice the elvis branch
            // below is the one taken.
            it.responseCode
            Result.Failure<String>(
                error = Exception("Unknown error"),
                messageCustom = "",
                httpCode = it.responseCode
            )
        } ?: Result.Failure<String>(
            error = Exception("Unknown error"),
            messageCustom = "Unknown error",
            httpCode = 0
        )
    }

    fun setCountry(l01: String) {
        country = l01
    }

    fun getCountry(): String? {
        return country
    }

    /**
     * Reports a receipt or purchase token to the server on a fresh IO scope and returns at once;
     * the server's answer is not passed back to the caller.
     */
    fun sendSubscriptionDetails(receiptId: String, cancelDateSeconds: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // The second argument becomes sub_expiry; callers in this class pass "".
            val subscriptionDetails = buildSubscriptionUrl(receiptId, cancelDateSeconds)
            when (subscriptionDetails) {
                is Result.Success<*> -> {
                    val subscriptionResult: Result<Any> = fetchJson(
                        subscriptionDetails.value as String
                    )

                    when (subscriptionResult) {
                        is Result.Success<*> -> {
                            try {
                                // success callback
                                val obj = subscriptionResult.value
                                "subscriptionResult:obj = $obj"
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Result.Failure<Any>(
                                    error = e,
                                    messageCustom = "Error while subscription call."
                                )
                            }
                        }

                        is Result.Failure<*> -> {
                            // error callback
                            val error = subscriptionResult.error
                            "Error:$error"
                            val httpCode = subscriptionResult.httpCode
                            val messageCustom = subscriptionResult.messageCustom
                            Result.Failure<Any>(
                                messageCustom = messageCustom,
                                code = 26000,
                                httpCode = httpCode
                            )
                        }
                    }
                }
                else -> {}
            }

        }
    }

    fun getProductDetailsList(): List<PlanGroup>? {
        return productDetails
    }

    fun setProductDetails(i01: List<PlanGroup>) {
        productDetails = i01
    }

    fun setConnected(z1: Boolean) {
        connected = z1
    }

    fun setToken(token_: String?) {
        token = token_
    }

    fun setService(e01: String) {
        service = e01
    }

    /**
     * Returns false when the service already uses this country. Otherwise it returns true at once
     * and applies the change in the background.
     */
    fun setAndCheckCountry(
        serviceId: Int, country: String, service: String,
        vpnServiceUiController: VpnServiceManager
    ) : Boolean{
        if (country == countryByService[serviceId]) return false
        coroutineScope.launch {
            // Saves the choice and rebuilds the tables before the VPN is touched, so a restarted
            // service picks up the new routes.
            applyServiceCountry(serviceId, country)
            if (vpnServiceUiController.getState() == PHVpnService.State.STARTED) {
                // A JSONException from validateSelection is ignored, and refreshService still
                // runs.
                try {
                    vpnServiceUiController.validateSelection(service, country)
                } catch (ignored: JSONException) {
                }

                vpnServiceUiController.refreshService()
            }
        }
        return true
    }

    /**
     * Writes autoReconnect, the same flag loadConfig and disconnect use.
     */
    fun setDebug(r1: Boolean) {
        autoReconnect = r1
    }

    /**
     * DNS servers: configured routes, system resolvers, the local gateway and the default server.
     */
    fun getDnsServers(): Array<IpRange> {
        // Configured routes are joined with ", " into one string for IpRange.parse.
        val fallbacks = configRoot?.route?.joinToString()
        // A HashSet removes duplicate ranges, and its iteration order is not the insertion order.
        var ranges = HashSet<IpRange>()
        if (fallbacks != null) {
            ranges = IpRange.parse(fallbacks).toHashSet()
        }
        // System resolver addresses are added alongside the configured routes.
        LocalAddresses.dnsAddresses()?.forEach { address ->
            ranges.add(IpRange(address))
        }
        getVPNAddress()?.address
        // The gateway of the local address on the path toward the VPN address is added when one is
        // found.
        val localAddress = AddressResolver.localAddressFor(getVPNAddress()?.address)
        if (localAddress != null) {
            AddressResolver.gatewayOf(localAddress)?.let { ranges.add(IpRange(it)) }
        }

        // The default server is always added, so the array is never empty.
        ranges.add(Defaults.DNS_SERVER)

        val port = configRoot?.proxyPort?.toIntOrNull()

        return ranges.toTypedArray()
    }

    fun getCoroutineScope() = coroutineScope


    /**
     * Both arguments are ignored; with no instance the !! throws NullPointerException.
     */
    fun sharedInstance(resolver: Any?, context: Any?): Configurator =
        Configurator.instance!!

    /**
     * Overwrites accountStatus directly, without the merging done by updateAccountStatus.
     */
    infix fun setAccountStatus(p0: AccountStatus?) {
        accountStatus = p0
    }

    /**
     * Unique device serial number, if available
     */
    @SuppressLint("MissingPermission")
    fun getSerialNumber(): String? {
        // Same lookup as buildDeviceIdentifiers, but it returns null on failure and gives
        // "unknown" back as it stands.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial()
            }
            (Class.forName("android.os.Build")).getField("SERIAL").get(null) as? String
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes isInitialized, which gates saving in updateAccountStatus.
     */
    fun setLoggedIn(n0: Boolean) {
        isInitialized = n0
    }

    /**
     * Returns null for any name.
     */
    fun getSocketAddressForDomain2(domainName: String): SocketAddress? {
        "getSocketAddressForDomain($domainName)/100"
        return null
    }

    /**
     * Stores the country for the service and republishes the matching app entries.
     */
    fun applyServiceCountry(serviceId: Int, country: String) {
        // Saved first because rebuildTables reads this preference for services with several
        // countries; that is what makes the new country take effect.
        AppPreferences.getInstance(context).setServiceCountry(serviceId, country)
        rebuildTables()
        val services = findInstalledApps()

        // For the matching apps, the entries are rebuilt and published one at a time on
        // homeSubject.
        configRoot?.apps?.filter {
            it.serviceId == serviceId
        }?.map { app ->
            val server = app.buildRequest()
            server.country = countryByService[server.serviceId]

            val collection: Collection<String> = app.marketPlaces?.mapNotNull { place ->
                place?.packageName
            } ?: emptyList()

            // Only marketplace packages count as installed here, with no sideload fallback as in
            // reportSupportedCountries.
            val common = services.intersect(collection)
            server.installed = common.isNotEmpty()
            server.packageName = common.elementAtOrNull(0).orEmpty()

            val countries = app.marketPlaces?.flatMap { place -> place?.countries ?: emptyList() }
            // Fire devices compare marketplace countries with amazonMarketplace; others use
            // getCountry.
            if (DeviceType.isFireDevice(getAppContext())) {
                server.restricted =
                    !(countries?.let { ("*" in it) or (amazonMarketplace in it) } ?: false)
            } else {
                server.restricted =
                    !(countries?.let { ("*" in it) or (getCountry() in it) } ?: false)
            }

            getHomeSubject()?.onNext(server)
            // An empty list follows each entry on appsSubject.
            appsSubject?.onNext(arrayListOf())
        }
    }

    /**
     * Returns the tunnel address for [addr] if it falls into a mapped subnet.
     */
    fun resolveSocketAddresses(addr: InetAddress?, destPort: Int): Array<InetSocketAddress>? {
        // Finds the first configured range holding the address. For example, a range mapped to
        // proxy id "p1" gives InetSocketAddress("p1", destPort), and "p1" is registered with a
        // fake address. The loop runs under no lock.
        addr ?: return null
        // map is used only for iteration; the return inside the lambda leaves the whole function.
        getSubnetTunnelMap().map { (k, v) ->
            if (k.contains(addr)) {
                val fakeHost = getFakeAddress2(v)
                // The InetSocketAddress(String, int) constructor tries to resolve the host name.
                return arrayOf(InetSocketAddress(v, destPort))
                    .also { fakeAddresses ->
                        HostKeys.register(fakeHost, fakeHost?.hostName, fakeAddresses)
                    }
            }
        }
        return null
    }

    fun getMacAddress(): String {
        // Prefers the interface whose local address is on the path toward the VPN address, and
        // otherwise the default local address.
        var from = AddressResolver.localAddressFor(getVPNAddress()?.address)
        if (from == null) {
            from = AddressResolver.defaultLocalAddress()
        }
        // getByInetAddress gives null when no interface owns the address, which leads to the
        // default MAC.
        val mac = from?.let { NetworkInterface.getByInetAddress(it) }
            ?.let { networkInterface ->
                MacFormatter.format(networkInterface.hardwareAddress)
            }
        return mac ?: LocalAddresses.defaultMacAddress()
    }

    /**
     * Package names of the marketplaces of apps that are offered in more than one region.
     */
    fun getMultiRegionPackages(): List<String> =
        configRoot?.apps
            ?.filter { (it.proxyCountries?.size ?: 0) > 1 }
            ?.flatMap { it.marketPlaces ?: emptyList() }
            ?.mapNotNull { it?.packageName }
            ?: emptyList()

    /**
     * Installed packages that belong to services needing a different country than the current one.
     */
    fun listInstalledServicePackages(): ArrayList<String> =
        context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .mapNotNull { it.packageName }
            .intersect(allowedPackages2)
            .mapNotNullTo(ArrayList()) { it }

    fun getHomeSubject(): BehaviorSubject<ServerEntry>? =
        homeSubject

    fun getJob(): Job? =
        job

    // ---- from Configurator.9.kt
    val packageNames: ArrayList<String> get() = domains

    /**
     * Order matters: the multi-country pass extends app.proxyCountries, domainsByCode snapshots those
     * lists, the chosen country per service is computed and possibly overridden from preferences,
     * and only then are rule and IP tables built for that chosen country.
     */
    fun rebuildTables() {
        // Rebuilt from scratch on each call, so services removed from the config drop out.
        domainsByCode.clear()
        // An app sold everywhere, or in the current country, also gets the current country.
        configRoot?.apps?.forEach { app ->
            if (app.serviceId != 2 || !DeviceType.isTv(getAppContext())) {
                // Only apps without a fixed selectedCountry gain the current country. For example,
                // ["US","GB"] with current "DE" and a marketplace selling everywhere becomes
                // ["US","GB","DE"].
                if (app.selectedCountry.isNullOrEmpty()) {
                    val soldEverywhere = app.marketPlaces?.any { place -> place?.countries?.contains("*") == true } == true
                    val soldHere = app.marketPlaces?.any { place -> place?.countries?.contains(currentToken) == true } == true
                    if (soldEverywhere || soldHere) {
                        "$app.appName could br multi-country"
                        if (!(app.proxyCountries ?: emptyList()).contains(currentToken ?: "")) {
                            // A null proxyCountries stays null, because plus is called through ?.
                            app.proxyCountries = app.proxyCountries?.plus(currentToken)
                        }
                    }
                }
            }
        }
        // Stores each app's list reference; the later reassignments of proxyCountries for service
        // 2 on TV replace the app's list but leave the list stored here unchanged.
        configRoot?.apps?.forEach { app ->
            domainsByCode[app.serviceId] = app.proxyCountries ?: ArrayList()
        }
        countryByService.clear()
        // On TV, service 2 gets the Amazon marketplace when it is among its countries, otherwise
        // the current country, then the first listed, then "US". That single choice also becomes
        // its only proxy country.
        configRoot?.apps?.forEach { app ->
            if (DeviceType.isTv(getAppContext()) && app.serviceId == 2) {
                if (app.proxyCountries?.contains(amazonMarketplace) == true) {
                    countryByService[app.serviceId] = amazonMarketplace ?: app.proxyCountries?.get(0) ?: "US"
                    app.proxyCountries = emptyList()
                    app.proxyCountries = listOf(amazonMarketplace ?: app.proxyCountries?.get(0) ?: "US")
                } else {
                    countryByService[app.serviceId] = currentToken ?: app.proxyCountries?.get(0) ?: "US"
                    app.proxyCountries = emptyList()
                    app.proxyCountries = listOf(currentToken ?: app.proxyCountries?.get(0) ?: "US")
                }
            } else if (!app.selectedCountry.isNullOrEmpty()) {
                // With a fixed selectedCountry the first proxy country is used, then the current
                // country, then "US".
                countryByService[app.serviceId] = if (!app.proxyCountries.isNullOrEmpty()) {
                    app.proxyCountries?.get(0) ?: currentToken ?: "US"
                } else {
                    currentToken ?: "US"
                }
            } else {
                // Other apps use the current country when some marketplace sells everywhere or in
                // that country. For example, ["US","GB","DE"] with current "DE" gives "DE"; with
                // no such marketplace the first listed, "US", is used.
                countryByService[app.serviceId] = if (!app.proxyCountries.isNullOrEmpty()) {
                    val soldEverywhere = app.marketPlaces?.any { place -> place?.countries?.contains("*") == true } == true
                    val soldHere = app.marketPlaces?.any { place -> place?.countries?.contains(currentToken) == true } == true
                    if (soldEverywhere || soldHere) {
                        currentToken ?: app.proxyCountries?.get(0) ?: "US"
                    } else {
                        app.proxyCountries?.get(0) ?: "US"
                    }
                } else {
                    currentToken ?: "US"
                }
            }
        }
        val preferences = AppPreferences.getInstance(context)
        for ((serviceId, countries) in domainsByCode) {
            // For services with several countries the user's saved choice replaces the computed
            // one, which serves as the default.
            if (countries.size > 1) {
                val alternative = preferences.getServiceCountry(serviceId, countryByService[serviceId])
                countryByService[serviceId] = alternative
            }
        }
        val rules = LinkedHashMap<String, List<IpRange>>()
        configRoot?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.positive
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            rules[rule] = IpRange.parse(values.joinToString { prefix -> prefix?.substringBefore(":").toString() }).toList()
                        }
                    }
                // The shared others proxies are processed inside each app's proxy loop with that
                // app's country, so for a token they share, the last app processed decides the
                // ranges.
                configRoot?.others?.forEach { otherProxy ->
                    otherProxy?.match?.positive
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                rules[rule] = IpRange.parse(values.joinToString { suffix -> suffix?.substringBefore(":").toString() }).toList()
                            }
                        }
                }
            }
        }
        // Same walk as above, but for positive tokens containing a regex character, which are
        // compiled as patterns.
        val patternRuleMap = LinkedHashMap<Pattern, List<IpRange>>()
        configRoot?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.positive
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            patternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { head -> head?.substringBefore(":").toString() }).toList()
                        }
                    }
                configRoot?.others?.forEach { otherProxy ->
                    otherProxy?.match?.positive
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                patternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { tail -> tail?.substringBefore(":").toString() }).toList()
                            }
                        }
                }
            }
        }
        // Negative plain tokens go to the app rule map that makes getFixedAddresses return null.
        val appRuleMap = LinkedHashMap<String, List<IpRange>>()
        configRoot?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.negative
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            appRuleMap[rule] = IpRange.parse(values.joinToString { key -> key?.substringBefore(":").toString() }).toList()
                        }
                    }
                configRoot?.others?.forEach { otherProxy ->
                    otherProxy?.match?.negative
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                appRuleMap[rule] = IpRange.parse(values.joinToString { value -> value?.substringBefore(":").toString() }).toList()
                            }
                        }
                }
            }
        }
        // Negative regex tokens, compiled the same way as the positive ones.
        val appPatternRuleMap = LinkedHashMap<Pattern, List<IpRange>>()
        configRoot?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.negative
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            appPatternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { pair -> pair?.substringBefore(":").toString() }).toList()
                        }
                    }
                configRoot?.others?.forEach { otherProxy ->
                    otherProxy?.match?.negative
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                appPatternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { field -> field?.substringBefore(":").toString() }).toList()
                            }
                        }
                }
            }
        }
        // All four maps are swapped in one locked step, so getFixedAddresses never sees a mix of
        // old and new maps.
        synchronized(lock) {
            domainRanges = rules
            patternRules = patternRuleMap
            appRules = appRuleMap
            appPatternRules = appPatternRuleMap
            // These are cleared here and not refilled in this method.
            allowedPackages.clear()
            patterns.clear()
        }
        // domains, through this alias, is rebuilt outside the lock, with every package of every
        // app.
        packageNames.clear()
        allowedPackages2.clear()
        configRoot?.apps?.forEach { app ->
            app.marketPlaces?.forEach { place -> place?.packageName?.let { packageNames.add(it) } }
            app.addlPackages?.forEach { pkg -> pkg?.let { packageNames.add(it) } }
            app.sideload?.packageName?.let { packageNames.add(it) }
            val selected = countryByService[app.serviceId]
            "${app.appName} : selected=$selected : actualCountry=${currentToken}"
            // Only apps whose chosen country differs from the current one add their packages to
            // allowedPackages2.
            if (selected != currentToken) {
                app.marketPlaces?.forEach { place -> place?.packageName?.let { allowedPackages2.add(it); Log.v("RHAW3_PRXYPKG", "proxyPackagesadd($it) at 00") } }
                app.addlPackages?.forEach { pkg -> pkg?.let { allowedPackages2.add(it); Log.v("RHAW3_PRXYPKG", "proxyPackagesadd($it) at 01") } }
                app.sideload?.packageName?.let { allowedPackages2.add(it); "proxyPackagesadd($it) at 02" }
            }
        }
        synchronized(accountLock) {
            fallbackServers.clear()
            // Reads from configRoot rather than configRoot, but uses the countries chosen
            // above. A null country looks up the null key of proxyIps.
            configRoot?.apps?.forEach { app ->
                countryByService[app.serviceId].let { country ->
                    app.proxyIps?.get(country)?.forEach { ip -> ip?.ranges?.forEach { range -> IpRange.parseOrNull(range)?.let { fallbackServers.add(it) } } }
                }
            }
        }
        // Proxy ids from the IP entries of each app's chosen country.
        synchronized(ipAddressesLock) {
            excludedApps.clear()
            configRoot?.apps?.forEach { app ->
                countryByService[app.serviceId].let { country ->
                    app.proxyIps?.get(country)?.forEach { entry -> entry?.proxies?.forEach { proxyId -> proxyId?.let { excludedApps.add(it) } } }
                }
            }
        }
        // Each trimmed range string becomes a HostKey mapped to the first proxy id of its entry,
        // and a later entry with the same range overwrites an earlier one.
        synchronized(ipCountriesLock) {
            ipCountries.clear()
            configRoot?.apps?.forEach { app ->
                countryByService[app.serviceId].let { country ->
                    app.proxyIps?.get(country)?.forEach { entry ->
                        entry?.ranges?.forEach { range ->
                            ipCountries[HostKey(range?.trim())] = entry?.proxies?.get(0).toString()
                        }
                    }
                }
            }
        }
    }

}
