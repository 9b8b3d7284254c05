package app.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.account.AccountModels
import app.network.HostKey
import app.servers.ConfigPayload
import app.servers.ServerEntry
import app.subscriptions.IapData
import app.subscriptions.SubscriptionManager
import app.ui.DeviceType
import app.ui.IpRange
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.UserDataResponse
import com.android.billingclient.api.Purchase
import com.zentetra.vpn.data.model.StatusModels
import com.zentetra.vpn.data.model.configuration.ConfigModels
import com.zentetra.vpndns.services.VpnServiceManager
import d2.AcknowledgePurchaseParams
import d2.AcknowledgePurchaseResponseListener
import d2.BillingClient
import d2.BillingResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import we.CoroutineScope
import we.Dispatchers
import we.Job
import we.launch

/**
 * Holds the app configuration, account and in-app purchase state, and builds service URLs.
 */
class Configurator(private val context: Context) {

    var currentToken: String? = null

    var isInitialized: Boolean = false

    var isRefreshing: Boolean = false

    var vpnService: VpnServiceManager? = null

    var isOnDeviceBoot: Boolean = false

    var lastServiceId: Int? = null
    var lastCountry: String? = null

    var countryCode: String? = null

    var job: Job? = null

    var amazonMarketplace: String? = null

    var subscriptionManager: SubscriptionManager? = null

    private var billingClient: BillingClient? = null

    var configRoot: ConfigModels.ConfigRoot? = null

    var billingProducts: List<d2.h_2>? = null

    var slAccountStatus: StatusModels.AccountStatus? = null

    var purchasesListener: d2.k_2? = null

    var inAppAccountStatus: StatusModels.AccountStatus? = null

    var acknowledgeListener: AcknowledgePurchaseResponseListener? = null

    var subscriptionToken: String? = null

    var isBillingSetup: Boolean = false

    var isAmazonSetup: Boolean = false

    var lastAccountStatus: StatusModels.AccountStatus? = null

    var isConfigLoaded: Boolean = false

    val networkCallback = NetworkAvailabilityCallback()

    /** Reloads the configuration when a broadcast names a package listed in the config. */
    val packageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            var packageName = "no package name"
            val encodedSchemeSpecificPart = intent?.data?.encodedSchemeSpecificPart
            if (encodedSchemeSpecificPart != null) {
                packageName = encodedSchemeSpecificPart
            }
            intent?.action
            val matchingApps = instance?.configRoot?.apps?.filter { app ->
                val inMarketPlaces =
                    app.marketPlaces?.mapNotNull { place -> place?.packageName }?.contains(packageName) ?: false
                (app.sideload?.packageName).equals(packageName) or inMarketPlaces
            }
            if ((matchingApps?.size ?: 0) > 0) {
                updateAppsConfig()
                checkPurchases()
            }
        }
    }

    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.b())

    var handler = Handler(Looper.getMainLooper())

    private val statusRefreshRunnable = object : Runnable {
        override fun run() {
            coroutineScope.launch {
                refreshStatus()
            }
            scheduleStatusRefresh()
        }
    }

    var isRefreshScheduled = AtomicBoolean(false)

    val ipAddressesLock = Any()
    val ipCountriesLock = Any()
    val ipRangesLock = Any()
    val routesLock = Any()

    val serviceDomains: MutableMap<Int, List<String>> = LinkedHashMap()
    val serviceCountries: MutableMap<Int, String> = LinkedHashMap()
    var domainRanges: MutableMap<String, List<IpRange>> = LinkedHashMap()
    var patternRanges: MutableMap<Pattern, List<IpRange>> = LinkedHashMap()
    var excludedDomainRanges: MutableMap<String, List<IpRange>> = LinkedHashMap()
    var excludedPatternRanges: MutableMap<Pattern, List<IpRange>> = LinkedHashMap()
    val excludedApps: MutableSet<String> = LinkedHashSet()
    var domainPatterns: ArrayList<Pattern> = ArrayList()
    var includePatterns: ArrayList<String> = ArrayList()
    var excludePatterns: ArrayList<String> = ArrayList()

    val currentServer: IpRange = IpRange.parse("55.0.0.0/16")

    val fakeAddresses: HashMap<String, InetAddress> = HashMap()
    val ipRanges: ArrayList<IpRange> = ArrayList()
    val rangeServers: MutableMap<IpRange, Array<InetSocketAddress>> = LinkedHashMap()
    var serverAddresses: ArrayList<String> = ArrayList()
    val domainByAddress: LinkedHashMap<HostKey, String> = LinkedHashMap()
    private val addressRouteTable: HashMap<InetAddress, Companion.ProxyAuth> = HashMap()
    val ipCountries: ArrayList<String> = ArrayList()

    init {
        instance = this
    }

    var serversSubject: ib.a_2<ArrayList<ServerEntry>>? = ib.a_2.n()
    var selectedServerSubject: ib.a_2<ServerEntry>? = ib.a_2.n()
    var connectedServerSubject: ib.a_2<ServerEntry>? = ib.a_2.n()
    var configSubject: ib.a_2<ConfigPayload>? = ib.a_2.n()
    var configUpdateSubject: ib.a_2<ConfigPayload>? = ib.a_2.n()
    var resultSubject: ib.c_2<Result<String>>? = ib.c_2.n()
    var loadingSubject: ib.a_2<Boolean>? = ib.a_2.n()
    var completionSubject: ib.b_2? = ib.b_2.l()
    var countrySubject: ib.a_2<String>? = ib.a_2.n()

    init {
        countrySubject?.e(String())
    }

    var countrySubject2: ib.a_2<String>? = ib.a_2.n()
    var productsSubject: ib.a_2<ArrayList<d2.h_2>>? = ib.a_2.n()
    var userDataSubject: ib.a_2<UserDataResponse>? = ib.a_2.n()
    var productDataSubject: ib.a_2<ProductDataResponse>? = ib.a_2.n()
    var iapDataSubject: ib.a_2<IapData>? = ib.a_2.n()
    var disposables = ua.a_2()

    val subscriptionsDbName: String = "SLSubscriptions.db"

    /**
     * Builds the status URL with platform, country, OS and model parameters.
     */
    private suspend fun buildStatusUrl(): Result<String> {
        return try {
            val sb = StringBuilder()
            sb.append("https://app.api.service.example/v1/app/status")
            sb.append(buildBaseQuery())
            val platform = DeviceType.getPlatform(getContext())
            if (platform != null) {
                sb.append("&platform=$platform")
            }
            val userCountry = getUserCountry()
            if (userCountry != null) {
                sb.append("&user_country=$userCountry")
            }
            sb.append("&os=" + Build.VERSION.RELEASE)
            val model = Build.MODEL
            if (model != null) {
                sb.append("&model=$model")
            }
            "Built  status_url=$sb"
            val url = sb.toString()
            Result.Success(url)
        } catch (e: Exception) {
            Result.Error(e, "Error while building Status URL.")
        }
    }

    companion object {
        private val SPECIAL_CHARS_PATTERN = Pattern.compile("""[*|\\(?\[]""")

        /** Global instance reference for access from receivers and callbacks. */
        var instance: Configurator? = null

        /**
         * Handles queried billing purchases and acknowledges purchased ones.
         */
        fun onPurchasesQueried(
            inAppAccountStatus: StatusModels.AccountStatus?,
            configurator: Configurator,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            var inAppAccountStatusToSet = inAppAccountStatus
            val responseCode = billingResult.responseCode
            // 0 is the OK response code
            if (0 == responseCode && purchases != null) {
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
            configurator.updateAccountStatus(null, inAppAccountStatusToSet)
        }

        fun logBillingResult(result: BillingResult) {
            val responseCode = result.getResponseCode()
        }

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

                if (configurator.countrySubject2 != null && product != null) {
                    val displayPrice = product.price
                    if (displayPrice != null) {
                        configurator.countrySubject2!!.e(displayPrice)
                    }
                }
            }
            for (unavailableSku in unavailableSKUs) {
                val unavailableSkuStr = unavailableSku
                "MARCUS_IAP$unavailableSkuStr"
                "Unavailable SKU:$unavailableSkuStr"
            }
        }

        fun onUserDataResponse(configurator: Configurator, response: UserDataResponse) {
            val preferences: AmazonPreferences =
                AmazonPreferences.getInstance(configurator.context)
            val userData = response.userData
            configurator.amazonMarketplace = userData.marketplace
            val marketplace = configurator.amazonMarketplace

            "amazonMarketPlaceCountry set in UserDataResponse to: $marketplace"

            if (preferences.getMarketplace() == null || preferences.getMarketplace() != configurator.amazonMarketplace) {
                preferences.setMarketplace(configurator.amazonMarketplace)
                configurator.coroutineScope.launch {
                    // Wait for a running job before refreshing for the new marketplace
                    if (configurator.job != null) {
                        configurator.job?.join()
                    }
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

        fun onUserIapData(configurator: Configurator, userIapData: IapData) {
            var status = StatusModels.AccountStatus(AccountModels.AccountStatusType.TERMINATED.name)
            if (userIapData.hasAmazonReceipt()) {
                status = StatusModels.AccountStatus(AccountModels.AccountStatusType.AMAZON_ACTIVE.name)
                configurator.sendSubscriptionDetails(userIapData.amazonReceiptId, "")
            }
            configurator.updateAccountStatus(null, status)
        }
    }
}
