package cookies

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Response

/**
 * Keeps the cookies the support API sets on article and search responses and sends them back on
 * later requests to the same host (the cookie jar of the SDK's HTTP client).
 */
class CookiePersister : CookieJar {
    private val cookies = mutableMapOf<String, Cookie>()

    fun saveCookies(response: Response) {
        saveFromResponse(response.request.url, Cookie.parseAll(response.request.url, response.headers))
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { this.cookies[it.domain + it.path + it.name] = it }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.values.removeAll { it.expiresAt < now }
        return cookies.values.filter { it.matches(url) }
    }
}
