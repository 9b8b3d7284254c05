/*
 * Returns a()'s value when e() is true and that value is non-null; otherwise parses this into an
 * ErrorApi and throws it wrapped in a ChatApiException.
 */
package com.melvinia.beacon.internal.chat.extensions

import com.melvinia.beacon.internal.chat.api.ChatApiErrorParser
import com.melvinia.beacon.internal.chat.api.ChatApiException
import com.melvinia.beacon.internal.chat.model.ErrorApi

import m.t

@Suppress("DuplicatedCode")
internal fun <T> t<T>.getOrThrow(): T {
    if (e()) {
        val body = a()
        if (body != null) return body
    }
    val errorApi: ErrorApi = ChatApiErrorParser.parse(this)
    throw ChatApiException(errorApi)
}
