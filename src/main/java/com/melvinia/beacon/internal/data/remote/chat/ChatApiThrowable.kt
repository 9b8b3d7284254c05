/*
 * Wraps an ErrorApi as a Throwable and exposes one flag per HTTP status the chat code checks.
 * Status 0 marks an error with no usable response, as ApiErrorHandler produces for a null
 * response.
 */
package com.melvinia.beacon.internal.data.remote.chat

internal class ChatApiThrowable(val error: ErrorApi) : Throwable() {

    val isBadRequest: Boolean get() = error.status == 400

    val isConflict: Boolean get() = error.status == 409

    val isForbidden: Boolean get() = error.status == 403

    val isMissing: Boolean get() = error.status == 404

    val isServer: Boolean get() = error.status == 500

    val isTooManyRequests: Boolean get() = error.status == 429

    val isUnauthorized: Boolean get() = error.status == 401

    val isUnknown: Boolean get() = error.status == 0

    val isUnprocessableEntityError: Boolean get() = error.status == 422

    override fun toString(): String = "##### $error #####"
}
