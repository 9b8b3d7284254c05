package app.config

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpn.data.model.configuration.ConfigModels.ConfigRoot
import com.zentetra.vpndns.services.PHVpnService
import com.zentetra.vpndns.services.VpnServiceManager
import d2.PlanGroup
import d2.ProxyClient
import d2.BillingClient
import d2.AcknowledgeListener
import fa.Defaults
import oa.HostKeys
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
import java.util.regex.Pattern
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ha.ServerEntry
import ha.ConfigPayload
import ib.BehaviorSubject
import app.ui.AddressResolver
import app.ui.DeviceType
import app.ui.IpRange
import app.ui.LocalAddresses
import app.ui.MacFormatter

/**
 * The instance is kept in a static field together with a Context.
 */
@SuppressLint("StaticFieldLeak")
class Configurator(context: Context) {

    private var country: String? = null
    private var token: String? = null
    private var service: String? = null
    private var isInitialized: Boolean = false
    var configRoot: ConfigRoot? = null
    var enabled: Boolean = false
    private var connected: Boolean = false
    private var autoReconnect: Boolean = false
    private var isLicenseFetching: Boolean = false
    private var patternRules: Map<Pattern, List<IpRange>>? = null
    private var appRules: Map<String, List<IpRange>>? = null
    private val fallbackServers = arrayListOf<IpRange>()
    private var allowedPackages2 = arrayListOf<String>()
    private var allowedApps: ArrayList<String>? = null
    private var accountStatus3: AccountStatus? = null
    private val ipCountriesLock: Any
    private var appSubject: BehaviorSubject<ServerEntry>? = null
    private lateinit var accountSubject: BehaviorSubject<ConfigPayload>
    private val context: Context = context
    private val callback: NetworkAvailabilityCallback
    private val receiver: BroadcastReceiver
    private val coroutineScope: CoroutineScope
    private var lastServiceId: Int? = null
    private val countryByService: Map<Int, String> = mapOf()
    private val pendingHosts = arrayListOf<String>()
    private val addressRouteTable: HashMap<InetAddress, ProxyAuth> = HashMap()
    private var job: Job? = null
    private var accountFlow = BehaviorSubject<ConfigPayload>()
    private lateinit var readySubject: BehaviorSubject<Boolean>
    private lateinit var cachedProxies: BehaviorSubject<ArrayList<PlanGroup>>
    private var productDetails: List<PlanGroup>? = null

    private var billingClient: BillingClient? = null
    private lateinit var dataSource: ProxyClient
    private lateinit var acknowledgeListener: AcknowledgeListener

    val DATABASE_NAME: String




    /**
     * Fetches the JSON document at [jsonUrl] with a plain HTTP GET.
     */
    suspend fun fetchJson(jsonUrl: String): Result<String> {
        var connection: HttpURLConnection? = null

        try {
            val url = URL(jsonUrl)
            // The URL is rebuilt through the multi-argument URI constructor, which percent-quotes
            // characters that are not legal in a path or query (a space becomes %20) before the
            // connection is opened.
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

            // A non-HTTP scheme makes the safe cast give null, so the request block is skipped and
            // the method ends in the trailing fallback with httpCode 0.
            connection = (URL(newURL.toString()).openConnection() as? HttpURLConnection)

            connection?.apply {
                // Connect and read time out separately, so a slow server can hold the call for up
                // to about 20 seconds.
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
            e.printStackTrace()
            // The connection exists once the request was attempted, so responseCode carries the
            // server's HTTP status into the failure.
            if (connection != null) {
                connection.responseCode
                return Result.Failure<String>(
                    error = e,
                    messageCustom = "Unknown error",
                    httpCode = connection.responseCode
                )
            }
            return Result.Failure<String>(
                error = e,
                messageCustom = "Unknown error",
                httpCode = 0
            )
        }

        // Fallback if no HTTP connection could be opened
        return connection?.let {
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

    fun sendSubscriptionDetails(receiptId: String, cancelDateSeconds: String) {
        // This runs on its own IO scope, so it is not cancelled along with coroutineScope.
        CoroutineScope(Dispatchers.IO).launch {
            val subscriptionDetails = getSubscriptionDetailsResponse(receiptId, cancelDateSeconds)
            // Only a Success from the details request leads to the server call.
            when (subscriptionDetails) {
                is Result.Success<*> -> {
                    val subscriptionResult: Result<Any> = sendSubscriptionToServer1(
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

    fun setToken(token_: String) {
        token = token_
    }

    fun setService(e01: String) {
        service = e01
    }

    fun setAndCheckCountry(
        serviceId: Int, country: String, service: String,
        vpnServiceUiController: VpnServiceManager
    ) : Boolean{
        // An unchanged country does no work and returns false; true means an update was scheduled,
        // not that it has finished.
        if (country == countryByService[serviceId]) return false
        coroutineScope.launch {
            updateServiceCountry(serviceId, country)
            // Validation and refresh happen only while the VPN is STARTED; a JSONException from
            // validation is dropped so the refresh still runs.
            if (vpnServiceUiController.getState() == PHVpnService.State.STARTED) {
                try {
                    vpnServiceUiController.validateSelection(service, country)
                } catch (ignored: JSONException) {
                }

                vpnServiceUiController.refreshService()
            }
        }
        return true
    }

    fun setDebug(r1: Boolean) {
        autoReconnect = r1
    }

    /**
     * DNS servers: configured routes, system resolvers, the local gateway and the default server.
     */
    fun getDnsServers(): Array<IpRange> {
        // Routes are joined into one string with the default ", " separator and parsed as a whole;
        // null config or routes skip this source.
        val fallbacks = configRoot?.route?.joinToString()
        // A set, so an address reported by several sources appears once.
        var ranges = HashSet<IpRange>()
        if (fallbacks != null) {
            ranges = IpRange.parse(fallbacks).toHashSet()
        }
        LocalAddresses.dnsAddresses()?.forEach { address ->
            ranges.add(IpRange(address))
        }
        getConfiguredAddress()?.address
        val localAddress = AddressResolver.localAddressFor(getConfiguredAddress()?.address)
        if (localAddress != null) {
            AddressResolver.gatewayOf(localAddress)?.let { ranges.add(IpRange(it)) }
        }

        // The default server is always added, so the result is never empty.
        ranges.add(Defaults.DNS_SERVER)

        val port = configRoot?.proxyPort?.toIntOrNull()

        return ranges.toTypedArray()
    }

    fun getCoroutineScope() = coroutineScope


    /**
     * Both arguments are ignored; instance must have been assigned first or the !! throws.
     */
    fun sharedInstance(resolver: Any?, context: Any?): Configurator =
        Configurator.instance!!

    infix fun setAccountStatus(p0: AccountStatus?) {
        accountStatus3 = p0
    }

    /**
     * Unique device serial number, if available
     */
    @SuppressLint("MissingPermission")
    fun getSerialNumber(): String? {
        return try {
            // Build.getSerial needs API 26 and a phone-state permission; a denied permission or
            // any other exception yields null. Older versions read Build.SERIAL by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial()
            }
            (Class.forName("android.os.Build")).getField("SERIAL").get(null) as? String
        } catch (e: Exception) {
            null
        }
    }

    fun setLoggedIn(n0: Boolean) {
        isInitialized = n0
    }

    fun getSocketAddressForDomain2(domainName: String): SocketAddress? {
        "getSocketAddressForDomain($domainName)/100"
        return null
    }

    /**
     * Stores the country for the service and republishes the matching app entries.
     */
    fun applyServiceCountry(serviceId: Int, country: String) {
        // The country is stored and the rules rebuilt before entries are built, so
        // countryByService and the rules reflect the new value.
        AmazonPreferences.getInstance(context).setServiceCountry(serviceId, country)
        rebuildRules()
        val services = getInstalledPackages()

        configRoot?.apps?.filter {
            it.serviceId == serviceId
        }?.map { app ->
            val server = app.buildRequest()
            server.country = countryByService[server.serviceId]

            val collection: Collection<String> = app.marketPlaces?.mapNotNull { place ->
                place?.packageName
            } ?: emptyList()

            // Installed if any marketplace package is on the device; packageName is the first
            // match, or empty when none is.
            val common = services.intersect(collection)
            server.installed = common.isNotEmpty()
            server.packageName = common.elementAtOrNull(0).orEmpty()

            val countries = app.marketPlaces?.flatMap { place -> place?.countries ?: emptyList() }
            if (DeviceType.isAmazon(getAppContext())) {
                // Unrestricted only when a marketplace lists "*" or the current marketplace or
                // country; null marketplaces leave the entry restricted.
                server.restricted =
                    !(countries?.let { ("*" in it) or (getAmazonMarketplace() in it) } ?: false)
            } else {
                server.restricted =
                    !(countries?.let { ("*" in it) or (getCountry() in it) } ?: false)
            }

            getHomeSubject()?.emit(server)
            getHomeData()?.emit(arrayListOf())
        }
    }

    /**
     * Returns the tunnel address for [addr] if it falls into a mapped subnet.
     */
    fun resolveSocketAddresses(addr: InetAddress?, destPort: Int): Array<InetSocketAddress>? {
        addr ?: return null
        // The first subnet containing the address wins; the return inside the inline lambda leaves
        // the whole method. The destination port is kept and only the host is replaced.
        getSubnetTunnelMap2().map { (k, v) ->
            if (k.contains(addr)) {
                val fakeHost = getFakeAddress2(v)
                return arrayOf(InetSocketAddress(v, destPort))
                    .also { fakeAddresses ->
                        HostKeys.register(fakeHost, fakeHost?.hostName, fakeAddresses)
                    }
            }
        }
        return null
    }

    fun getMacAddress(): String {
        // When no local address matches the configured one, the default local address is used;
        // with no interface or hardware address the default MAC is returned.
        var from = AddressResolver.localAddressFor(getConfiguredAddress()?.address)
        if (from == null) {
            from = AddressResolver.defaultLocalAddress()
        }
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
            ?.filter { (it.regions?.size ?: 0) > 1 }
            ?.flatMap { it.marketPlaces ?: emptyList() }
            ?.mapNotNull { it?.packageName }
            ?: emptyList()

    /**
     * intersect gives a set, so each allowed package appears once and only if it is installed.
     */
    fun findInstalledApps(): ArrayList<String> =
        context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .mapNotNull { it.packageName }
            .intersect(allowedPackages2)
            .mapNotNullTo(ArrayList()) { it }

    fun getHomeSubject(): BehaviorSubject<ServerEntry>? =
        appSubject

    fun getJob(): Job? =
        job

    companion object {
        @JvmField
        var instance: Configurator? = null
    }
}
