package app.config

import android.content.Context
import android.util.Log
import app.net.HostKey
import app.plans.PlanGroup
import app.ui.DeviceType
import app.ui.IpRange
import com.zentetra.vpn.data.model.configuration.ConfigModels.ConfigRoot
import ib.a_2
import java.util.regex.Pattern

// This part of the Configurator class rebuilds the domain, country, pattern and package tables
// from the configuration root.
// Members used here, declared elsewhere in the class:
// public fun getCurrentToken(): String?
// public fun getSessionId(): String?
// public fun getConfigRoot(): ConfigRoot?
// public fun getAppContext(): Context
class Configurator private constructor(@JvmField val context: Context) {
    @JvmField
    var currentConfig: ConfigRoot? = null
    @JvmField
    val lock = Any()
    @JvmField
    val accountLock = Any()
    @JvmField
    val ipAddressesLock = Any()
    @JvmField
    val ipCountriesLock = Any()
    lateinit var domainsByCode: MutableMap<Int, List<String>>
    lateinit var countryByService: MutableMap<Int, String>
    lateinit var domainRanges: MutableMap<String, List<IpRange>>
    lateinit var appRules: MutableMap<String, List<IpRange>>
    lateinit var patternRules: MutableMap<Pattern, List<IpRange>>
    lateinit var appPatternRules: MutableMap<Pattern, List<IpRange>>
    lateinit var allowedPackages: MutableSet<String>
    lateinit var patterns: ArrayList<Pattern>
    lateinit var packageNames: ArrayList<String>
    lateinit var allowedPackages2: ArrayList<String>
    lateinit var fallbackServers: ArrayList<IpRange>
    lateinit var excludedApps: ArrayList<String>
    lateinit var ipCountries: LinkedHashMap<HostKey, String>
    lateinit var planGroups: a_2<ArrayList<PlanGroup>>

    /**
     * Order matters: the multi-country pass extends app.countries, domainsByCode snapshots those
     * lists, the chosen country per service is computed and possibly overridden from preferences,
     * and only then are rule and IP tables built for that chosen country.
     */
    fun rebuildTables() {
        domainsByCode.clear()
        // An app sold everywhere, or in the current country, also gets the current country.
        currentConfig?.apps?.forEach { app ->
            if (app.serviceId != 2 || !DeviceType.isTv(getAppContext())) {
                if (app.fixedCountries.isNullOrEmpty()) {
                    val soldEverywhere = app.marketPlaces?.any { place -> place?.countries?.contains("*") == true } == true
                    val soldHere = app.marketPlaces?.any { place -> place?.countries?.contains(getCurrentToken()) == true } == true
                    if (soldEverywhere || soldHere) {
                        "$app.appName could br multi-country"
                        if (!(app.countries ?: emptyList()).contains(getCurrentToken() ?: "")) {
                            app.countries = app.countries?.plus(getCurrentToken())
                        }
                    }
                }
            }
        }
        // Taken before the TV branch below collapses service 2 to a single country, so on TV this
        // entry can still hold several countries and reach the preference lookup.
        currentConfig?.apps?.forEach { app ->
            domainsByCode[app.serviceId] = app.countries ?: ArrayList()
        }
        countryByService.clear()
        currentConfig?.apps?.forEach { app ->
            if (DeviceType.isTv(getAppContext()) && app.serviceId == 2) {
                if (app.countries?.contains(getSessionId()) == true) {
                    countryByService[app.serviceId] = getSessionId() ?: app.countries?.get(0) ?: "US"
                    app.countries = emptyList()
                    app.countries = listOf(getSessionId() ?: app.countries?.get(0) ?: "US")
                } else {
                    countryByService[app.serviceId] = getCurrentToken() ?: app.countries?.get(0) ?: "US"
                    app.countries = emptyList()
                    app.countries = listOf(getCurrentToken() ?: app.countries?.get(0) ?: "US")
                }
            } else if (!app.fixedCountries.isNullOrEmpty()) {
                countryByService[app.serviceId] = if (!app.countries.isNullOrEmpty()) {
                    app.countries?.get(0) ?: getCurrentToken() ?: "US"
                } else {
                    getCurrentToken() ?: "US"
                }
            } else {
                countryByService[app.serviceId] = if (!app.countries.isNullOrEmpty()) {
                    val soldEverywhere = app.marketPlaces?.any { place -> place?.countries?.contains("*") == true } == true
                    val soldHere = app.marketPlaces?.any { place -> place?.countries?.contains(getCurrentToken()) == true } == true
                    if (soldEverywhere || soldHere) {
                        getCurrentToken() ?: app.countries?.get(0) ?: "US"
                    } else {
                        app.countries?.get(0) ?: "US"
                    }
                } else {
                    getCurrentToken() ?: "US"
                }
            }
        }
        val preferences = AppPreferences.getInstance(context)
        // Only services with more than one candidate country consult the stored preference; the
        // computed country is passed as the default, and the returned value always replaces it.
        for ((serviceId, countries) in domainsByCode) {
            if (countries.size > 1) {
                val alternative = preferences.getServiceCountry(serviceId, countryByService[serviceId])
                countryByService[serviceId] = alternative
            }
        }
        val rules = LinkedHashMap<String, List<IpRange>>()
        currentConfig?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.positive
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            rules[rule] = IpRange.parse(values.joinToString { prefix -> prefix }).toList()
                        }
                    }
                // The shared others list is walked once per proxy of every app, using that app's
                // country, so an app with no proxies never pulls from others, and a later app's
                // result overwrites an earlier one for the same rule.
                getConfigRoot()?.others?.forEach { otherProxy ->
                    otherProxy?.match?.positive
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                rules[rule] = IpRange.parse(values.joinToString { suffix -> suffix }).toList()
                            }
                        }
                }
            }
        }
        // Pattern.compile throws on an invalid rule, which ends the rebuild before the swap below,
        // leaving the previous tables in place.
        val patternRuleMap = LinkedHashMap<Pattern, List<IpRange>>()
        currentConfig?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.positive
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            patternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { head -> head }).toList()
                        }
                    }
                getConfigRoot()?.others?.forEach { otherProxy ->
                    otherProxy?.match?.positive
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                patternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { tail -> tail }).toList()
                            }
                        }
                }
            }
        }
        val appRuleMap = LinkedHashMap<String, List<IpRange>>()
        currentConfig?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.negative
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            appRuleMap[rule] = IpRange.parse(values.joinToString { key -> key }).toList()
                        }
                    }
                getConfigRoot()?.others?.forEach { otherProxy ->
                    otherProxy?.match?.negative
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find().not() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                appRuleMap[rule] = IpRange.parse(values.joinToString { value -> value }).toList()
                            }
                        }
                }
            }
        }
        val appPatternRuleMap = LinkedHashMap<Pattern, List<IpRange>>()
        currentConfig?.apps?.forEach { app ->
            val country = countryByService[app.serviceId]
            app.proxies?.forEach { proxy ->
                proxy?.match?.negative
                    ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                    ?.forEach { rule ->
                        proxy?.servers?.get(country)?.let { values ->
                            appPatternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { pair -> pair }).toList()
                        }
                    }
                getConfigRoot()?.others?.forEach { otherProxy ->
                    otherProxy?.match?.negative
                        ?.filter { token -> SPECIAL_CHARS_PATTERN.matcher(token).find() }
                        ?.forEach { rule ->
                            otherProxy?.servers?.get(country)?.let { values ->
                                appPatternRuleMap[Pattern.compile(rule)] = IpRange.parse(values.joinToString { field -> field }).toList()
                            }
                        }
                }
            }
        }
        // The four maps are built locally and swapped by reference under one lock, so a reader
        // holding lock sees all four from the same rebuild. allowedPackages and patterns are only
        // emptied here.
        synchronized(lock) {
            domainRanges = rules
            patternRules = patternRuleMap
            appRules = appRuleMap
            appPatternRules = appPatternRuleMap
            allowedPackages.clear()
            patterns.clear()
        }
        // These two lists are cleared and refilled without holding any lock.
        packageNames.clear()
        allowedPackages2.clear()
        currentConfig?.apps?.forEach { app ->
            app.marketPlaces?.forEach { place -> place?.packageName?.let { packageNames.add(it) } }
            app.addlPackages?.forEach { pkg -> pkg?.let { packageNames.add(it) } }
            app.sideload?.packageName?.let { packageNames.add(it) }
            val selected = countryByService[app.serviceId]
            "${app.appName} : selected=$selected : actualCountry=${getCurrentToken()}"
            // Packages of apps whose chosen country differs from the current token are collected
            // separately from the full package list.
            if (selected != getCurrentToken()) {
                app.marketPlaces?.forEach { place -> place?.packageName?.let { allowedPackages2.add(it); Log.v("RHAW3_PRXYPKG", "proxyPackagesadd($it) at 00") } }
                app.addlPackages?.forEach { pkg -> pkg?.let { allowedPackages2.add(it); Log.v("RHAW3_PRXYPKG", "proxyPackagesadd($it) at 01") } }
                app.sideload?.packageName?.let { allowedPackages2.add(it); "proxyPackagesadd($it) at 02" }
            }
        }
        // Each of the following tables has its own lock, so they can be read independently during
        // a rebuild.
        synchronized(accountLock) {
            fallbackServers.clear()
            // Reads from getConfigRoot() rather than currentConfig, but uses the countries chosen
            // above. A null country looks up the null key of proxyIps.
            getConfigRoot()?.apps?.forEach { app ->
                countryByService[app.serviceId].let { country ->
                    app.proxyIps?.get(country)?.forEach { ip -> ip?.ranges?.forEach { range -> IpRange.parseOrNull(range)?.let { fallbackServers.add(it) } } }
                }
            }
        }
        synchronized(ipAddressesLock) {
            excludedApps.clear()
            getConfigRoot()?.apps?.forEach { app ->
                countryByService[app.serviceId].let { country ->
                    app.proxyIps?.get(country)?.forEach { entry -> entry?.proxies?.forEach { proxyId -> proxyId?.let { excludedApps.add(it) } } }
                }
            }
        }
        synchronized(ipCountriesLock) {
            ipCountries.clear()
            getConfigRoot()?.apps?.forEach { app ->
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

    /**
     * A dot is not in the class, so "video.example.com" stays an exact key while
     * "(.*)\.example\.com" becomes a pattern.
     */
    companion object {
        // Characters that mark a match rule as a regular expression rather than a plain host.
        @JvmField
        val SPECIAL_CHARS_PATTERN: Pattern = Pattern.compile("[*|\\\\(?\\[]")
    }
}
