/*
 * Turns a Rating into one vote call and reports the outcome as a RateResult. The Rating subclass
 * decides which vote string is sent.
 */
package app.search

import beacon.data.BeaconApi
import beacon.data.RemoteBeaconApi

/** Sends the reader's vote on an article. */
class RateArticleUseCase(private val api: BeaconApi) {

    sealed class Rating(val articleId: String) {
        class Helpful(articleId: String) : Rating(articleId)
        class NotHelpful(articleId: String) : Rating(articleId)
    }

    sealed class RateResult {
        object Success : RateResult()
        data class Failure(val throwable: Throwable) : RateResult()
    }

    suspend fun execute(rating: Rating): RateResult = try {
        // Helpful sends RemoteBeaconApi.VOTE_HELPFUL, and NotHelpful sends the local constant
        // "not_helpful".
        api.sendArticleVote(rating.articleId, if (rating is Rating.Helpful) RemoteBeaconApi.VOTE_HELPFUL else VOTE_NOT_HELPFUL)
        RateResult.Success
    } catch (e: Exception) {
        RateResult.Failure(e)
    }

    private companion object {
        const val VOTE_NOT_HELPFUL = "not_helpful"
    }
}
