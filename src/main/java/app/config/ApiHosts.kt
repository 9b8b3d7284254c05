package app.config

/**
 * The one setting that points the VPN API calls elsewhere. By default every URL stays as the code
 * gives it; when the system property "zentetra.api.base" (or [base]) holds a base such as
 * "http://127.0.0.1:8080", the given URL's scheme and host are replaced by it and its path and
 * query are kept.
 */
object ApiHosts {
    @JvmField
    var base: String? = System.getProperty("zentetra.api.base")

    @JvmStatic
    fun url(given: String): String {
        val override = base ?: return given
        val path = given.substringAfter("://").let { rest -> rest.indexOf('/').let { if (it < 0) "" else rest.substring(it) } }
        return override.trimEnd('/') + path
    }
}
