package app.config

import android.content.Context
import app.ui.DeviceType
import app.ui.IpRange
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.zentetra.vpn.data.model.configuration.ConfigModels
import java.net.InetAddress
import java.util.regex.Pattern
import plans.PlanGroup
import servers.ServerEntry

/**
 * Holds the loaded configuration and the routing rule tables. Address lookups read the rule maps
 * only while holding lock.
 */
class Configurator(val context: Context) {
    var configRoot: ConfigModels.ConfigRoot? = null
    var marketPlaceCountry: String? = null

    val lock = Any()
    val ipAddressesLock = Any()
    val ipCountriesLock = Any()

    val countryByService: MutableMap<Int, String> = HashMap()

    var pendingCallback: ib.a_2<ArrayList<PlanGroup?>?>? = null

    fun reportSupportedCountries(fromAmazon: Boolean) {
        // Fire devices match marketplace countries against the Amazon marketplace country
        if (DeviceType.isFireDevice(context)) {
            // On Fire devices, a call that does not come from Amazon does nothing until the
            // marketplace country is known, so no list is published.
            if (!fromAmazon && marketPlaceCountry == null) {
                return
            }

            val cr = configRoot
            if (cr?.apps != null) {
                val entryList = ArrayList<ServerEntry>()
                val installedSupportedServices = findInstalledApps()

                for (e in cr.apps) {
                    val se = e.buildRequest()
                    // A service offered in several countries, but not the current one, gets the
                    // current token added. This happens only when some marketplace lists "*" or
                    // that token and the entry has no download URL.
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
                    // The installed package is looked up among marketplace package names first. If
                    // none is installed, the sideload package name is checked instead.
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

                    // The first installed match is taken. If nothing is installed, the name is
                    // empty.
                    se.packageName = installedPackageNames.elementAtOrNull(0) ?: ""

                    // The entry is unrestricted only if some marketplace lists "*" or the Amazon
                    // marketplace country. For example, countries ["US","DE"] with marketplace
                    // country "DE" gives false, and ["US"] alone gives true.
                    se.restricted =
                        !(e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                            ?.contains("*") == true ||
                            e.marketPlaces?.flatMap { mp -> mp?.countries ?: emptyList() }
                                ?.contains(amazonMarketPlaceCountry) == true)
                    // This runs only for services that are not installed. Every matching
                    // marketplace overwrites asin and packageName, so the last match wins. A match
                    // without a package name sets restricted back to true even if the step above
                    // cleared it.
                    if (installedPackageNames.isEmpty()) {
                        if (e.marketPlaces != null) {
                            for (marketPlace in e.marketPlaces) {
                                if (marketPlace != null && marketPlace.countries != null) {
                                    for (country in marketPlace.countries) {
                                        if (country.equals(amazonMarketPlaceCountry) || country.equals("*")) {
                                            //we are positive at this point that the marketplace country is compatible with our country. We set package name here in case it is provided
                                            if (marketPlace.asin != null) {
                                                se.asin = marketPlace.asin
                                            }
                                            if (marketPlace.packageName.isNotNullOrEmpty()) {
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

                    // The sideload package and URL are used only when no package name was found
                    // and the entry allows sideloading. This replaces any download URL from
                    // buildRequest.
                    if (se.packageName.length == 0 && se.sideloadable) {
                        se.packageName = e.sideload?.packageName ?: ""
                        se.downloadUrl = e.sideload?.downloadUrl ?: ""
                    }
                    // installed reflects only an installed package match, not a name filled in
                    // from a marketplace or sideload.
                    var isInstalled = !installedPackageNames.isEmpty()
                    se.installed = isInstalled
                    entryList.add(se)
                }

                // The whole list is published once per call. Nothing is published when configRoot
                // or its apps are null.
                getHomeDataSubject()?.e(entryList)
            }
        } else {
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

                    // The non-Fire path runs the same steps but checks restriction against country
                    // instead of the Amazon marketplace country.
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
                                    // The loop variable shadows the country property, so the
                                    // comparison below needs this.country.
                                    for (country in marketPlace.countries) {
                                        if (country.equals(this.country) || country.equals("*")) {
                                            //we are positive at this point that the marketplace country is compatible with our country. We set package name here in case it is provided
                                            if (marketPlace.asin != null) {
                                                se.asin = marketPlace.asin
                                            }
                                            if (marketPlace.packageName.isNotNullOrEmpty()) {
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
                getHomeDataSubject()?.e(entryList)
            }
        }
    }

    var domainRanges: Map<String, List<IpRange>> = emptyMap()
    var patternRules: Map<Pattern, List<IpRange>> = emptyMap()

    var appRules: Map<String, List<IpRange>> = emptyMap()
    var appPatternRules: Map<Pattern, List<IpRange>> = emptyMap()
    val allowedPackages: MutableSet<String> = LinkedHashSet()
    var patterns: ArrayList<Pattern> = ArrayList()
    lateinit var excludedApps: ArrayList<String>

    /**
     * Returns an empty array when no configuration is loaded. Returns null when an app rule
     * matches or no range gives an address. Otherwise it returns the addresses from exact and
     * pattern domain rules.
     */
    fun getFixedAddresses(domainName: String): Array<InetAddress>? {
        synchronized(lock) {
            if (getConfigRoot() == null) {
                return emptyArray()
            }

            // The LinkedHashSet drops duplicate ranges and keeps insertion order, so exact domain
            // ranges come before pattern ranges.
            val adds = LinkedHashSet<IpRange>()

            var found = false
            // By application rules
            adds.addAll(appRules[domainName] ?: emptyList())

            // App rules take precedence: any match returns null before domain rules are consulted.
            if (adds.size > 0) {
                return null
            }
            // find() matches the pattern anywhere inside the name, not only the whole name.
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

            // Ranges without an address are dropped, so a non-empty set can still give null below.
            val res: Array<InetAddress> = adds.mapNotNull {
                it.getAddress()
            }.toTypedArray()

            if (res.isEmpty()) {
                return null
            }

            res.contentToString().startsWith("[ip6-")

            // This runs only for a non-empty result and while lock is still held.
            checkProxyAuthorization(res)

            return res
        }
    }
}
