// Stand-in for kotlin-coroutines-retrofit (ru.gildor.coroutines), which no registry serves here:
// the members the SDK calls (awaitResult, Result and getOrThrow), over Retrofit's own awaitResponse.
package ru.gildor.coroutines.retrofit

import retrofit2.Call
import retrofit2.HttpException
import retrofit2.awaitResponse

sealed class Result<out T : Any> {
    /** A 2xx response with its body. */
    class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()

    /** A response that is not 2xx. */
    class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()

    /** The call failed before a response came (network, parsing, empty body). */
    class Exception(val exception: Throwable) : Result<Nothing>()
}

suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = try {
    val response = awaitResponse()
    val body = response.body()
    when {
        !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
        body == null -> Result.Exception(NullPointerException("Response body is null"))
        else -> Result.Ok(body, response.raw())
    }
} catch (e: Throwable) {
    Result.Exception(e)
}

fun <T : Any> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}
