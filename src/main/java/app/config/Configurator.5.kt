package app.config

import android.content.BroadcastReceiver
import android.content.Context
import app.account.AccountState.AccountStatusType
import app.analytics.EventTracker
import app.model.ConfigPayload
import app.ui.DeviceIdProvider
import app.ui.FakeAddressGenerator
import app.ui.IpRange
import com.zentetra.vpn.data.model.StatusModels.AccountStatus
import com.zentetra.vpn.data.model.configuration.ConfigModels.ConfigRoot
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Configurator {

    val callback = object : NetworkAvailabilityCallback(this) {}
    private lateinit var context: Context
    lateinit var receiver: BroadcastReceiver

    var connected = false
    var autoReconnect = false

    private lateinit var lock: Any
    private lateinit var domainsByCode: Map<Int, List<String>>

    private lateinit var eventTracker: EventTracker

    private lateinit var currentServers: ArrayList<String>
    private var currentServer: IpRange? = null

    private lateinit var fakeAddresses: HashMap<String, InetAddress>

    private lateinit var fallbackServers: ArrayList<IpRange>
    private lateinit var serverAddresses: Map<IpRange, Array<InetSocketAddress>>

    private lateinit var accountSubject: BehaviorSubject<ConfigPayload>
    private var statusSubject: BehaviorSubject<ConfigPayload>? = null
    private var tokenSubject: PublishSubject<Result<String>>? = null

    var connected2 = false
    var configRoot: ConfigRoot? = null

    fun resolveConfigAddresses(): Array<InetAddress> {

        // The dns entries are joined with ", " and parsed together. A null config or dns gives an
        // empty array, and entries that don't convert are dropped.
        val ips = (configRoot?.dns?.joinToString()?.let { IpRange.parse(it) } ?: emptyArray())
        return ips.mapNotNull { it.toInetAddress() }.toTypedArray()

    }

    suspend fun refreshStatus(retries: Int, retryDelayMillis: Long): Result<String> {

        // State is reset before querying, so nothing from the previous session stays set while the
        // refresh runs or after it fails.
        setLoggedIn(false)
        setEnabled(false)
        setAccountStatus(null)
        setupBilling()
        var result: Result<String> = Result.Failure(Exception("Unexpected Error"))
        // Stays TERMINATED if every attempt fails and no unexpired stored status is found below.
        var status: AccountStatus? = AccountStatus(AccountStatusType.TERMINATED.name)

        var attempt = 0
        // Runs at least once, even when retries is 0. When retries > 0, every attempt waits
        // retryDelayMillis first, including the first one.
        do {
            if (retries > 0) {
                delay(retryDelayMillis)
            }
            val tokenResponse = fetchToken()
            if (tokenResponse is Result.Success) {
                val statusResponse = fetchJson(tokenResponse.value)
                when (statusResponse) {
                    is Result.Success -> {
                        try {
                            // ignoreUnknownKeys lets the response carry fields that AccountStatus
                            // does not declare.
                            val json = Json { ignoreUnknownKeys = true }
                            status = json.decodeFromString<AccountStatus?>(statusResponse.value)
                            if (status != null) {
                                getStatusStream()?.onNext(status.toUiState())
                            }
                            result = statusResponse
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            // The error codes tell failures apart: 20010 means the body did not
                            // decode, 20000 means the status request failed, and 20030 means no
                            // token was obtained.
                            result = Result.Failure(ex, "", 20010, statusResponse.httpCode)
                        }
                    }
                    is Result.Failure -> {
                        "Error:${statusResponse.error}"
                        result = Result.Failure(message = statusResponse.message, errorCode = 20000, httpCode = statusResponse.httpCode)
                    }
                }
            } else {
                result = Result.Failure(message = "", errorCode = 20030)
            }
            attempt++
        } while (attempt < retries && result is Result.Failure)

        // On failure, keep the stored account status until it expires
        if (result is Result.Failure) {
            val preferences = getAppPreferences(getContext())
            // Within the expiry window the stored status replaces the default. After it, the
            // failure is published on the token stream instead.
            if (System.currentTimeMillis() < preferences.accountStatusExpiry) {
                status = AccountStatus(preferences.accountStatus)
            } else {
                getTokenStream()?.onNext(result)
            }
        }

        updateAccountStatus(status, null)

        return result

    }

    fun getDeviceId(): String {
        return DeviceIdProvider.getDeviceId(context)
    }

        /**
     * Returns a fake address for the specified host name, creating and caching one on first use.
     *
     * @param domainName domain name
     * @return fake address for the specified host name, or null when it could not be created.
     */
    fun getFakeAddress2(domainName: String): InetAddress? {
        var address = fakeAddresses[domainName]
        if (address == null) {
            val offset = FakeAddressGenerator.addressToLong(currentServer?.toInetAddress()?.address!!) + fakeAddresses.size
            address = try {
                InetAddress.getByAddress(domainName, FakeAddressGenerator.longToAddress(offset))
            } catch (e: UnknownHostException) {
                "unexpected exception $e"
                null
            }
            // Only created addresses are cached, so a failed name is tried again on the next call.
            if (address != null) {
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
        if (connected2) {
            autoReconnect = false
            startup2(false)
            connected = true
        } else {
            connected = true
        }
    }

    fun getStatusFlow(): BehaviorSubject<ConfigPayload> {
        return accountSubject
    }
}
