/*
 * Prepares the beacon for a deep link and maps the link's screen selector to a LoadResult. A
 * non-empty signature is stored first, then the beacon config is fetched with CacheMode.DEFAULT.
 * If that fetch throws, the result is Failure with the exception and the selector is never
 * examined. Otherwise Article becomes Detail with its id, Search keeps its query, Answers becomes
 * ArticleList, Home stays Home, and any other selector becomes Start.
 */
package navigation

import beacon.data.BeaconApi
import beacon.data.CacheMode
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

/** Sets the beacon up for a deep link (signature and config) and says where the link leads. */
class CustomNavigateUseCase(private val datastore: BeaconDatastore, private val beaconApi: BeaconApi) {

    suspend fun loadBeacon(screenSelector: BeaconScreenSelector, signature: String): LoadResult {
        // An empty signature leaves the stored one unchanged; the signature is stored before the
        // config request is made.
        if (signature.isNotEmpty()) datastore.setSignature(signature)
        try {
            // The returned config is discarded; only whether the call throws affects the result.
            beaconApi.getBeaconConfig(CacheMode.DEFAULT)
        } catch (e: Exception) {
            return LoadResult.Failure(e)
        }
        return when (screenSelector) {
            is BeaconScreenSelector.Article -> LoadResult.Detail(screenSelector.articleId)
            is BeaconScreenSelector.Search -> LoadResult.Search(screenSelector.query)
            BeaconScreenSelector.Answers -> LoadResult.ArticleList
            BeaconScreenSelector.Home -> LoadResult.Home
            // The ask, chat and previous-messages screens are opened as selected.
            else -> LoadResult.Start
        }
    }

    sealed class LoadResult {
        data class Search(val query: String) : LoadResult()
        object ArticleList : LoadResult()
        object Home : LoadResult()
        data class Detail(val articleId: String) : LoadResult()
        object Start : LoadResult()
        data class Failure(val exception: Throwable) : LoadResult()
    }
}
