/*
 * Maps the fetch onto Response: the details on success, NotFound for HTTP 404, and Error wrapping
 * any other failure.
 */
package app.search

import beacon.data.BeaconApi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import retrofit2.HttpException

/** Fetches an article's details; an article the server does not have is NotFound. */
class GetArticleDetailsUseCase(private val api: BeaconApi) {

    sealed class Response {
        data class Success(val details: ArticleDetailsApi) : Response()
        object NotFound : Response()
        data class Error(val throwable: Throwable) : Response()
    }

    suspend fun execute(articleId: String): Response = try {
        Response.Success(api.getArticleDetails(articleId))
    } catch (e: HttpException) {
        if (e.code() == 404) Response.NotFound else Response.Error(e)
    } catch (e: Exception) {
        Response.Error(e)
    }
}
