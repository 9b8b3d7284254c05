package app.config

import android.content.BroadcastReceiver
import android.content.Context
import app.ui.DeviceType
import app.ui.IpRange
import app.ui.PushTokenManager
import com.amazon.device.iap.model.UserDataResponse
import com.zentetra.vpn.data.model.homedata.App
import com.zentetra.vpn.data.model.homedata.ConfigPayload
import io.paperdb.Paper
import io.reactivex.Observable
import java.util.regex.Pattern
import kotlinx.coroutines.delay

class Configurator(val context: Context) {

    val lock = Any()

    var accountSubject: ib.a_2<ConfigPayload>? = null
    var accountFlow: ib.a_2<ConfigPayload>? = null

    var appSubject: ib.a_2<App>? = null
    var homeSubject: ib.a_2<App>? = null
    var appsSubject: ib.a_2<ArrayList<App>>? = null

    var purchasedSubject: ib.a_2<Boolean>? = null
    var autoReconnect = false

    val domainsByCode: Map<Int, List<String>> = HashMap()

    var appPatternRules: Map<Pattern, List<IpRange>> = HashMap()
    var patternRules: Map<Pattern, List<IpRange>> = HashMap()
    val allowedPackages: Set<String> = java.util.HashSet()

    var patterns = ArrayList<Pattern>()
    var includes = ArrayList<String>()
    var excludes = ArrayList<String>()

    var tokenStream: ib.c_2<Result<String>>? = null
    var regionSubject: ib.a_2<String>? = null
    var userDataSubject: ib.a_2<UserDataResponse>? = null

    var isRefreshing = false

    lateinit var receiver: BroadcastReceiver

    var settingsStatus: ib.b_2? = null

    suspend fun refreshConfig(
        retries: Int,
        retryDelayMillis: Long,
        isRefresh: Boolean,
        isAmazonMarketPlaceChanged: Boolean,
        isOnDeviceBoot: Boolean
    ): Result<String> {
        var retryCount = 0
        var result: Result<String> =
            Result.Failure(
                Exception("Unexpected Error"),
                "Unexpected Error", 10005, 0
            )

        // check if saved config expire
        val cached = Paper.book().read<String>("PAPER_CONFIG_KEY")
        val cachedConfig = cached?.let { decrypt(it) }
        val oldConfigRoot = cachedConfig?.let { parseConfig(it) }
        // Expiry comes from pkey's text before its first colon, so "500:x" gives 500. A missing
        // cache gives 0, and a non-numeric prefix throws here, outside the retry loop.
        val oldConfigExpireTime: Long =
            oldConfigRoot?.pkey?.substringBefore(":")?.substringAfter(":")?.toLong() ?: 0

        // get current time
        val nowInLong: Long = zh.e_2.J().F()
        do {
            if (retries > 0) {
                delay(retryDelayMillis)
            }
            val urlResult: Result<String> = buildConfigUrl()
            if (urlResult is Result.Success) {
                val payload = fetchJson(urlResult.value)
                if (payload is Result.Success) {
                    try {
                        val decrypted = decrypt(payload.value)

                        // A null decrypt leaves result unchanged, still Failure 10005 on the first
                        // pass, so the loop tries again.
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
                                app.proxies?.mapNotNull { proxy -> proxy?.match?.domains?.sortedBy { it.length } }
                            }

                            // On refresh, an identical config whose cached copy has not expired
                            // returns at once, with no cache write and no rule or subscriber
                            // updates.
                            if (oldConfigRoot != null && root != null && isRefresh && (oldConfigRoot == root) && (oldConfigExpireTime > nowInLong)) {
                                return payload
                            }

                            if (configRoot != null) {
                                val apps = configRoot?.apps
                                if (apps != null) {
                                    val hasApps = configRoot?.apps?.isNotEmpty() == true
                                    // An identical config when apps are already loaded only
                                    // rebuilds rules with false. Marketplace change or boot skips
                                    // this shortcut so the full setup below runs.
                                    if (hasApps && oldConfigRoot != null && root != null && (oldConfigRoot == root) && !isAmazonMarketPlaceChanged && !isOnDeviceBoot) {
                                        updateRules(false)
                                        purchasedSubject?.e(true)
                                        return payload
                                    }
                                }
                            }

                            // Proceed only if config has changed
                            if (root != null) {
                                // Only a parsed config is cached, and it is cached in its
                                // still-encrypted form. setConfig still receives root even when it
                                // is null.
                                Paper.book().write("PAPER_CONFIG_KEY", payload.value)
                            }
                            setConfig(root)

                            // On Fire devices, rules and notifications wait for a session id.
                            // Without one, result is still Success.
                            if (DeviceType.isFireDevice(context)) {
                                val sessionId = getSessionId()
                                if (sessionId != null) {
                                    updateRules()
                                    purchasedSubject?.e(true)
                                    settingsStatus?.a()
                                }
                            } else {
                                updateRules()
                                purchasedSubject?.e(true)
                                settingsStatus?.a()
                            }
                            result = payload  // Success path
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Codes tell failures apart: 10010 thrown during handling, 10000 fetch
                        // failed, 10030 no URL.
                        result = Result.Failure(e, "", 10010, payload.statusCode)
                    }
                } else if (payload is Result.Failure) {
                    result = Result.Failure(null, payload.message, 10000, payload.statusCode)
                }
            } else {
                result = Result.Failure(null, "", 10030, null)
            }
            retryCount++
        } while (result is Result.Failure && retryCount < retries)

        if (result is Result.Failure) {
            // Fall back to the cached config while it has not expired
            if (oldConfigExpireTime != 0L && oldConfigExpireTime > nowInLong) {
                // The fallback returns the raw cached string. The nonzero expiry implies cached
                // was present.
                result = Result.Success(cached.toString())
                // A refresh keeps the state already applied and only swaps the result.
                if (!isRefresh) {
                    setConfig(oldConfigRoot)
                    if (DeviceType.isFireDevice(context)) {
                        val sessionId = getSessionId()
                        if (sessionId != null) {
                            updateRules()
                            purchasedSubject?.e(true)
                            settingsStatus?.a()
                        }
                    } else {
                        updateRules()
                        purchasedSubject?.e(true)
                        settingsStatus?.a()
                    }
                }
                return result
            }
            // tokenStream hears of a failure only when no valid cache covers it.
            tokenStream?.e(result)
        }
        return result
    }

    fun getAppObservable(): Observable<App> {
        // This throws while homeSubject is still null.
        return homeSubject as Observable<App>
    }
}
