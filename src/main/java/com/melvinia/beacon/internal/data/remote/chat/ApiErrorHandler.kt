/*
 * Turns a failed Retrofit response into an ErrorApi, and getOrThrow raises it as ChatApiThrowable.
 * The error body is parsed as JSON first. If parsing throws or gives an ErrorApi that fails
 * isValid, the HTTP status code and reason phrase are used instead.
 */
package com.melvinia.beacon.internal.data.remote.chat

import retrofit2.Response
import logging.Logger
import json.JsonMapper

internal object ApiErrorHandler {

    private val unknownErrorApi: ErrorApi = ErrorApi(
        status = 0,
        message = "Unknown error"
    )

    private val invalidErrorApi: ErrorApi = ErrorApi(
        status = 0,
        message = null
    )

    private val parser: JsonMapper.Parser<ErrorApi> = JsonMapper.parserFor(ErrorApi::class.java)

    fun parseError(response: Response<*>?): ErrorApi {
        if (response == null) return unknownErrorApi

        try {
            // A missing body is parsed as an empty JSON object. A null parse result becomes
            // invalidErrorApi, and both go to the fallback below when isValid rejects them.
            val responseString = response.errorBody()?.string() ?: "{}"
            val errorApi = parser.parse(responseString)
                ?: invalidErrorApi

            if (errorApi.isValid()) {
                return errorApi
            }
        } catch (e: Exception) {
            Logger.warn(e, "Error parsing the Api Error")
        }

        return ErrorApi(
            status = response.code(),
            message = response.message()
        )
    }
}

@Throws(ChatApiThrowable::class)
internal fun <T> Response<T>.getOrThrow(): T {
    if (isSuccessful) {
        // 204 No Content carries no body
        if (code() == 204) {
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }
        // A successful response with a null body, other than 204, is handled like a failure and
        // parsed as an error.
        val body = body()
        if (body != null) {
            return body
        }
    }
    val apiError = ApiErrorHandler.parseError(this)
    throw ChatApiThrowable(apiError)
}
