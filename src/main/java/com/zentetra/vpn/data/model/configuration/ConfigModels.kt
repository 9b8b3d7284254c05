/*
 * Defines the kotlinx.serialization models for a JSON configuration and converts each app entry
 * into a ServerEntry. ConfigRoot is the top level. It holds DNS, route, port and identity strings,
 * plus a list of ConfigApp entries and extra ConfigProxy rules. Each ConfigApp can carry proxies,
 * per-key ConfigProxyIps lists, a Sideload and MarketPlace entries. ConfigApp.buildRequest
 * flattens an app into a ServerEntry, which is the only logic here. ActualCountryRoot is decoded
 * on its own and holds just an ISO code.
 */
package com.zentetra.vpn.data.model.configuration

import kotlinx.serialization.Serializable
import model.ServerEntry

/**
 * The object only groups the serializable types under one name and holds no state.
 */
object ConfigModels {
    /**
     * Every field has a default, so keys missing from the JSON decode as null. Port values arrive
     * as strings, so anyone using them as numbers must parse them first. refreshPushToken is
     * nullable but defaults to false, so only an explicit JSON null makes it null.
     */
    @Serializable
    data class ConfigRoot(
        @kotlinx.serialization.SerialName("dns")
        var dns: List<String?>? = null,
        @kotlinx.serialization.SerialName("route")
        var route: List<String?>? = null,
        @kotlinx.serialization.SerialName("proxy_port")
        var proxyPort: String? = null,
        @kotlinx.serialization.SerialName("status")
        var status: String? = null,
        @kotlinx.serialization.SerialName("ip")
        var ip: String? = null,
        @kotlinx.serialization.SerialName("version")
        var version: String? = null,
        @kotlinx.serialization.SerialName("expiry")
        var expiry: String? = null,
        @kotlinx.serialization.SerialName("uid")
        var uid: String? = null,
        @kotlinx.serialization.SerialName("address")
        var address: String? = null,
        @kotlinx.serialization.SerialName("country_override")
        var countryOverride: String? = null,
        @kotlinx.serialization.SerialName("apps")
        val apps: List<ConfigApp>? = null,
        @kotlinx.serialization.SerialName("track")
        var track: List<String?>? = null,
        @kotlinx.serialization.SerialName("pkey")
        var pkey: String? = null,
        @kotlinx.serialization.SerialName("proxy_auth_port")
        var proxyAuthPort: String? = null,
        @kotlinx.serialization.SerialName("others")
        var others: List<ConfigProxy>? = null,
        @kotlinx.serialization.SerialName("refresh_push_token")
        var refreshPushToken: Boolean? = false
    )

    /**
     * serviceId is the only non-nullable field here and falls back to -1 when its key is absent.
     * proxyIps maps a possibly null key to lists of ConfigProxyIps.
     */
    @Serializable
    data class ConfigApp(
        @kotlinx.serialization.SerialName("MarketPlaces")
        val marketPlaces: List<MarketPlace?>? = null,
        @kotlinx.serialization.SerialName("ProxyCountries")
        var proxyCountries: List<String?>? = null,
        @kotlinx.serialization.SerialName("selected_country")
        var selectedCountry: String? = null,
        @kotlinx.serialization.SerialName("appName")
        var appName: String? = null,
        @kotlinx.serialization.SerialName("sideload")
        var sideload: Sideload? = null,
        @kotlinx.serialization.SerialName("addlPackages")
        var addlPackages: List<String?>? = null,
        @kotlinx.serialization.SerialName("service_id")
        var serviceId: Int = -1,
        @kotlinx.serialization.SerialName("active")
        var active: Boolean? = null,
        @kotlinx.serialization.SerialName("portable")
        val portable: Boolean? = null,
        @kotlinx.serialization.SerialName("storeUrl")
        var storeUrl: String? = null,
        @kotlinx.serialization.SerialName("payment_category")
        var paymentCategory: String? = null,
        @kotlinx.serialization.SerialName("genre")
        var genre: List<String>? = null,
        @kotlinx.serialization.SerialName("iconLandscape640X360")
        val iconLandscape640X360: String? = null,
        @kotlinx.serialization.SerialName("iconLandscape320X180")
        val iconLandscape320X180: String? = null,
        @kotlinx.serialization.SerialName("iconSquare144X144")
        val iconSquare144X144: String? = null,
        @kotlinx.serialization.SerialName("iconSquare192X192")
        val iconSquare192X192: String? = null,
        @kotlinx.serialization.SerialName("iconSquare260X260")
        val iconSquare260X260: String? = null,
        @kotlinx.serialization.SerialName("downloadURL")
        var downloadUrl: String? = null,
        @kotlinx.serialization.SerialName("countrySwitchMsg")
        var countrySwitchMsg: String? = null,
        @kotlinx.serialization.SerialName("proxies")
        var proxies: List<ConfigProxy?>? = null,
        @kotlinx.serialization.SerialName("proxy_ips")
        val proxyIps: Map<String?, List<ConfigProxyIps?>>? = null,
        @kotlinx.serialization.SerialName("installed")
        var installed: Boolean? = null,
        @kotlinx.serialization.SerialName("serviceClickMessage")
        var serviceClickMessage: String? = null,
        @kotlinx.serialization.SerialName("location_caption")
        var locationCaption: List<String>? = null
    ) {
        // Copies display and state fields into a new ServerEntry, using the 640X360 landscape icon
        // and the 260X260 square icon. It then builds a country-to-package map from the
        // marketplaces. The other icon sizes, sideload, proxies and proxyIps are not copied.
        fun buildRequest(): ServerEntry {
            val serviceEntry = ServerEntry()
            serviceEntry.setAppName(this.appName)
            serviceEntry.setProxyCountries(this.proxyCountries)
            serviceEntry.setSelected(false)
            serviceEntry.setStoreUrl(this.storeUrl)
            // Only the first genre is kept, and a null or empty genre list becomes an empty
            // string.
            serviceEntry.setGenre(this.genre?.firstOrNull() ?: "")
            serviceEntry.setLocationCaption(this.locationCaption)
            serviceEntry.setIconLandscape(this.iconLandscape640X360)
            serviceEntry.setIconSquare(this.iconSquare260X260)
            // Only an explicit false marks the entry non-portable, so a missing portable value
            // counts as portable.
            serviceEntry.setNonPortable(this.portable == false)
            serviceEntry.setServiceId(this.serviceId)
            serviceEntry.setInstalled(this.installed == true)
            serviceEntry.setDownloadUrl(this.downloadUrl)
            serviceEntry.setCountrySwitchMsg(this.countrySwitchMsg)
            serviceEntry.setServiceClickMessage(this.serviceClickMessage)
            // The comparison is case-sensitive, and a null category compares unequal. So "free"
            // gives unpaid, while "Free" or a missing category gives paid.
            serviceEntry.setPaid(!this.paymentCategory.equals("free", false))
            // A fresh map is set before the loop below puts entries into it through
            // getCountryPackages.
            serviceEntry.setCountryPackages(mutableMapOf<String?, String?>())
            // Maps every marketplace country to that marketplace's package name
            this.marketPlaces?.let { marketPlaces ->
                for (marketPlace in marketPlaces) {
                    // mapNotNull is used only for its put side effects, and its result is
                    // discarded. Null countries and package names become empty strings. For
                    // example, a marketplace with countries [US, GB] and package p maps US to p
                    // and GB to p. A later marketplace that also lists US replaces p for that key.
                    marketPlace?.countries?.mapNotNull { country ->
                        serviceEntry.getCountryPackages().put(country ?: "", marketPlace.packageName ?: "")
                    }
                }
            }
            // The returned entry is always unselected.
            return serviceEntry
        }
    }

    /**
     * match holds positive and negative string lists. servers maps each key to a list of server
     * strings that may contain nulls.
     */
    @Serializable
    data class ConfigProxy(
        @kotlinx.serialization.SerialName("match")
        var match: ConfigMatch? = null,
        @kotlinx.serialization.SerialName("servers")
        var servers: Map<String, List<String?>>? = null
    )

    /**
     * Used as the value lists of ConfigApp.proxyIps, pairing range strings with proxy strings.
     */
    @Serializable
    data class ConfigProxyIps(
        @kotlinx.serialization.SerialName("ranges")
        var ranges: List<String?>? = null,
        @kotlinx.serialization.SerialName("proxies")
        var proxies: List<String?>? = null
    )

    @Serializable
    data class ConfigMatch(
        @kotlinx.serialization.SerialName("positive")
        val positive: List<String>? = null,
        @kotlinx.serialization.SerialName("negative")
        val negative: List<String>? = null
    )

    @Serializable
    data class Sideload(
        @kotlinx.serialization.SerialName("packageName")
        var packageName: String? = null,
        @kotlinx.serialization.SerialName("downloadURL")
        var downloadUrl: String? = null
    )

    /**
     * buildRequest reads countries and packageName, while asin is not copied.
     */
    @Serializable
    data class MarketPlace(
        @kotlinx.serialization.SerialName("countries")
        val countries: List<String?>? = null,
        @kotlinx.serialization.SerialName("packageName")
        var packageName: String? = null,
        @kotlinx.serialization.SerialName("asin")
        var asin: String? = null
    )

    /**
     * Holds a single optional iso_code value.
     */
    @Serializable
    data class ActualCountryRoot(
        @kotlinx.serialization.SerialName("iso_code")
        val isoCode: String? = null
    )
}
