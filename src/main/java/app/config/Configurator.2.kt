package app.config

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import android.widget.Toast
import app.account.AccountConstants.AccountStatusType
import app.entries.EntryKey
import app.subscriptions.IapData
import app.subscriptions.PurchasingObserver
import app.subscriptions.SubscriptionManager
import app.ui.DeviceKeys
import app.ui.DeviceType
import app.ui.DomainRule
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.zentetra.vpn.data.model.MessageModels.Message
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpn.data.model.configuration.ConfigModels.ConfigRoot
import com.zentetra.vpn.data.model.homedata.AccountStatus as HomeAccountStatus
import com.zentetra.vpn.data.model.homedata.ServerEntry
import com.zentetra.vpndns.services.VpnServiceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Configurator(private val context: Context) {
    private val callback: NetworkAvailabilityCallback
    private val receiver: BroadcastReceiver
    private val coroutineScope: CoroutineScope
    private val configLock: Any
    private val statusLock: Any
    private val rulesLock: Any
    private val routeLock: Any
    private val serviceDomains: Map<Int, List<String>>
    private val serviceNames: Map<Int, String>
    private var includeDomainRules: Map<String, List<DomainRule>>
    private var includePatternRules: Map<Pattern, List<DomainRule>>
    private var excludeDomainRules: Map<String, List<DomainRule>>
    private var excludePatternRules: Map<Pattern, List<DomainRule>>
    private val appPackages: Set<String>
    private val entryNames: LinkedHashMap<EntryKey, String>
    private val addressRouteTable: HashMap<InetAddress, Companion2.ProxyAuth>

    private var token: String? = null
    private var configLoaded: Boolean = false
    private var statusLoaded: Boolean = false
    private var vpnServiceManager: VpnServiceManager? = null
    private var connected2: Boolean = false
    private var lastServiceId: Int? = null
    private var lastCountry: String? = null
    private var networkExtraInfo: String? = null
    private var amazonMarketplace: String? = null
    private var accountRepository: SubscriptionManager? = null
    private var billingClient: BillingClient? = null
    var configRoot: ConfigRoot? = null
    var productDetails: List<ProductDetails>? = null
    private var accountStatus: AccountStatus? = null
    private var dataSource: PurchasesUpdatedListener? = null
    private var acknowledgeListener: AcknowledgePurchaseResponseListener? = null
    private var appsSubject: BehaviorSubject<ArrayList<ServerEntry>>? = null
    private var accountSubject: BehaviorSubject<HomeAccountStatus>? = null
    private var accountFlow: BehaviorSubject<HomeAccountStatus>? = null
    private var readySubject: BehaviorSubject<Boolean>? = null
    var productDetailsSubject: BehaviorSubject<ArrayList<ProductDetails>>? = null
    private var userDataSubject: BehaviorSubject<UserDataResponse>? = null
    private var productDataSubject: BehaviorSubject<ProductDataResponse>? = null
    private var iapDataSubject: BehaviorSubject<IapData>? = null
    private var eventTracker: CompositeDisposable? = null

    val userDataResponse: BehaviorSubject<UserDataResponse>? get() = userDataSubject

    val productDetailsResponse: BehaviorSubject<ProductDataResponse>? get() = productDataSubject

    val accountStatusStream: Observable<HomeAccountStatus>
        get() = accountFlow as Observable<HomeAccountStatus>

    val statusStream: BehaviorSubject<HomeAccountStatus>? get() = accountFlow
    val accountStatusTypedStream: Observable<HomeAccountStatus>
        get() = accountSubject as Observable<HomeAccountStatus>

    val currentToken: String? get() = this.token

    val purchasedSubject: BehaviorSubject<Boolean>? get() = readySubject
    val purchaseStatusSubject: BehaviorSubject<IapData>? get() = iapDataSubject

    val sessionId: String? get() = amazonMarketplace

    val homeDataSubject: BehaviorSubject<ArrayList<ServerEntry>>? get() = appsSubject


    fun setupBilling() {
        if (!DeviceType.isFireDevice(context)) {

            // One holder is shared by every purchase update this listener receives, starting at
            // TERMINATED; it is passed by reference so the status lives across updates instead of
            // being reset for each.
            val accountStatus = Ref.ObjectRef<AccountStatus?>().apply {
                this.element = AccountStatus(AccountStatusType.TERMINATED.name)
            }

            dataSource = PurchasesUpdatedListener { billingResult, purchases ->
                onPurchasesQueried(
                    accountStatus,
                    this, billingResult, purchases
                )
            }

            acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
                logBillingResult(
                    billingResult
                )
            }

            billingClient = BillingClient.newBuilder(context)
                .setListener(dataSource!!)
                .enablePendingPurchases()
                .build()


            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Refresh and product query only run once the billing connection reports
                        // OK.
                        triggerRefresh()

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
                                // Stored even when no subject exists, because launchBillingFlow
                                // reads this field rather than the subject.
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
            // Disposes subscriptions from an earlier setup so each subject is not handled twice.
            eventTracker?.clear()
            val subscriptionManager = SubscriptionManager(
                context,
                Companion2.accountStore()
            )
            accountRepository = subscriptionManager
            val asyncObserver = PurchasingObserver(subscriptionManager)

            // Registered before the product and user data requests below so their responses have a
            // receiver.
            PurchasingService.registerListener(context, asyncObserver)

            // Throws if the subject was never created.
            eventTracker?.add(userDataSubject!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe { response ->
                    onUserDataResponse(this, response)
                })

            eventTracker?.add(
                productDataSubject!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe { response ->
                        onProductDataResponse(this, response)
                    })

            eventTracker?.add(
                iapDataSubject!!.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe { iapData ->
                        onUserIapData(this, iapData)
                    })


            val skuSet: HashSet<String> = HashSet<String>()

            // build flavour; only the Fire TV flavours sell an Amazon subscription
            val subName = when ("androiddevices") {
                "firetv" -> "sl-firetv-sub"
                "firetvsports" -> "sl-sports-firetv-sub"
                else -> null
            }

            // With no subscription name the set stays empty and the product request asks for
            // nothing.
            if (subName != null) {
                skuSet.add(subName)
            }

            PurchasingService.getProductData(skuSet)

            accountRepository?.clearPendingReceipts()
            PurchasingService.getUserData()
            asyncObserver.clearPendingReceipts()

            // The config refresh runs on an IO thread, so setup returns without waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                refreshConfigWithOptions()
            }
        }
    }

    private suspend fun buildSubscriptionUrl(subToken: String?, subExpiry: String?): Result<String> {
        return try {
            val url = StringBuilder()
                .append("https://app.api.service.example/v1/app/subscription")
                .append(buildDeviceIdentifiers())

            // Each optional parameter follows the device identifiers with a leading &, and is left
            // out when null.
            if (subToken != null) {
                url.append("&sub_token=$subToken")
            }

            if (subExpiry != null) {
                url.append("&sub_expiry=$subExpiry")
            }

            "Built  subscription_url=$url"
            return Result.Success(url.toString())
        } catch (e: Exception) {
            // Any exception while building becomes a Failure instead of propagating.
            return Result.Failure(e, "Error while building Subscription URL.")
        }
    }

    fun checkProxyAuthorization(addrs: Array<InetAddress>) {
        val pkey = configRoot?.pkey
        // Without a pkey no address is checked or authorized.
        if (pkey.isNullOrBlank()) {
            return
        }
        // The port falls back to "20000" when the config sets none.
        val port = configRoot?.proxyAuthPort ?: "20000"
        addrs.forEach { address ->
            val lastCheckKey =
                addressRouteTable[address]?.checkKey
            // A null pkey or an address with no table entry gives false, so that address is
            // authorized again.
            val areKeysEqual =
                configRoot?.pkey?.equals(lastCheckKey) ?: false

            if (areKeysEqual) {
                return@forEach
            } else {
                coroutineScope.launch {
                    val proxyAuth = Companion2.ProxyAuth(
                        configRoot?.pkey, null
                    )
                    Companion2.authorizeProxy(address, port, proxyAuth)
                    // The entry is recorded only after authorizeProxy returns, so until then a
                    // repeated call for the same address launches another authorization.
                    addressRouteTable[address] = proxyAuth
                }
            }
        }
    }


    // expects "<16-character IV>:<Base64 data>", keyed by the hashed device keys
    private fun decrypt(encrypted: String): String? {
        val deviceKeys = DeviceKeys.get(context)

        if (deviceKeys != null) {
            val hardwareKey = hashString(deviceKeys)
            // The hash string is doubled before taking 32 characters so a hash shorter than 32
            // still fills the key; a 20-character hash gives 40 characters, cut to 32, which
            // toByteArray turns into the AES key.
            val key = (hardwareKey + hardwareKey).take(32)

            // Text before the first colon is the IV and must be exactly 16 characters; with no
            // colon it is empty and the method returns null.
            val split = encrypted.substringBefore(":", "")

            if (split.length == 16) {
                // Despite its name, this holds the Base64 ciphertext that follows the colon.
                val ivBytes = encrypted.substringAfter(":", "")

                if (ivBytes.isNotNullOrEmpty()) {
                    val rawKey = key.toByteArray()
                    val encryptedData = Base64.decode(ivBytes, Base64.NO_PADDING)
                    // OFB is a stream mode, so NoPadding fits and the output has the same length
                    // as the decoded data.
                    val cipher = Cipher.getInstance("AES/OFB/NoPadding")
                    val keySpec = SecretKeySpec(rawKey, 0, rawKey.size, "AES")
                    val iv = IvParameterSpec(split.toByteArray())
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
                    return String(cipher.doFinal(encryptedData))
                }
            }
        }
        return null
    }


    fun onBuyClick() {
        val requestId: RequestId? = when ("androiddevices") {
            "firetv" -> PurchasingService.purchase("sl-firetv-sub")
            "firetvsports" -> PurchasingService.purchase("sl-sports-firetv-sub")
            else -> null
        }

        "onBuyMagazineClick: requestId ($requestId)"
    }

    fun launchBillingFlow(activityContext: Context, token: String) {
        if (!productDetails.isNullOrEmpty()) {
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails!![0])
                    .setOfferToken(token).build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
            (billingClient ?: return).launchBillingFlow(activityContext as Activity, billingFlowParams.build())
        } else {
            Toast.makeText(this.context, "SKU Details not found.", Toast.LENGTH_LONG).show()
        }
    }

    fun findInstalledApps(): ArrayList<String> {
        val packageManager = context.packageManager

        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        val installedPackages = installedApps.mapNotNull { it.packageName }

        // intersect keeps the order of the installed list and drops duplicates; packages absent
        // from domains are left out.
        return installedPackages.intersect(domains).toCollection(ArrayList())
    }


    val isSubscriptionActive: Boolean
        get() {
            try {
                val status = accountStatus?.status?.uppercase(Locale.getDefault())?.trim()
                if (!status.isNullOrEmpty()) {
                    // valueOf throws IllegalArgumentException for text that is no enum name; that
                    // is caught below and yields false.
                    return when (AccountStatusType.valueOf(status)) {
                        AccountStatusType.ACTIVE -> true
                        AccountStatusType.IN_TRIAL -> true
                        // While the status is still loading, the subscription reads as active.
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
        // A malformed message throws out of this call; unknown nouns and verbs fall through and do
        // nothing.
        val parsedMessage = jsonConfig.decodeFromString<Message>(message)

        when (parsedMessage.noun) {
            "config" -> {
                when (parsedMessage.verb) {
                    "refresh" -> {
                        // The config refresh is launched without waiting, while the status refresh
                        // below suspends this call until it finishes.
                        scope.launch {
                            refreshConfigWithOptions()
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
        // Compared against the cached values before the block below overwrites them, so the result
        // describes the previous call's state. A null lastServiceId, as before the first stored
        // call, always reads as changed.
        val hasNotChanged = connected == connected2 &&
                lastServiceId != null &&
                type == lastServiceId &&
                lastCountry == name &&
                networkExtraInfo == extraInfo

        if (set) {
            connected2 = connected
            lastServiceId = type
            lastCountry = name
            networkExtraInfo = extraInfo
        }

        return hasNotChanged
    }

    private inner class NetworkAvailabilityCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
        }

        override fun onLost(network: Network) {
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {

        }
    }

    // ─── Config Parsing ───────────────────────────────────────────────────────

    /**
     * Parses a raw JSON string into a [ConfigRoot] model object.
     *
     * @return The parsed [ConfigRoot], or `null` if parsing fails.
     */
    fun parseConfig(json: String): ConfigRoot? {
        return try {
            val jsonFormat = Json {
                ignoreUnknownKeys = true
            }
            // Any failure, including malformed JSON, ends as null, so callers cannot tell a bad
            // document from other errors.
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
        // Rules are rebuilt only when asked and a config exists; applyRules runs either way, on
        // whatever rules are current.
        if (needsBuildIncludeExcludePatterns && configRoot != null) {
            rebuildRules()
        }
        applyRules()
    }

    companion object Companion2 {
        /**
         * Matches any one of the characters *, |, \, (, ? and [.
         */
        val SPECIAL_CHARS_PATTERN: Pattern = Pattern.compile("[*|\\\\(?\\[]")

    }
}
