package app.mock

/**
 * The one setting for where the SDK reaches the support API: the config, suggestions and agents
 * URLs and the base URL of BeaconUiApiService. The system property beacon.api.url (or an assignment
 * before the SDK's first request) points it elsewhere, such as the local replacement.
 */
object BeaconApiSettings {
    private const val DEFAULT_URL = "https://d3hb14vkzrxvla.cloudfront.net/v1/"

    @JvmField
    var baseUrl: String = System.getProperty("beacon.api.url", DEFAULT_URL)

    val configUrl: String get() = baseUrl
}
