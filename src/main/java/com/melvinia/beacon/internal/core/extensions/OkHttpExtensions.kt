/*
 * Sets up OkHttp client builders by adding a request logger and setting timeouts; each function
 * returns the same builder, so the calls can be chained.
 */
package com.melvinia.beacon.internal.core.extensions

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    val interceptor = HttpLoggingInterceptor().apply {
        // BASIC logs only the request and response lines, not headers or bodies.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    addInterceptor(interceptor)
    return this
}

const val CONNECT_TIMEOUT = 30L
const val READ_WRITE_TIMEOUT = 30L
const val DEBUG_CONNECT_TIMEOUT = 240L
const val DEBUG_READ_WRITE_TIMEOUT = 240L

internal fun OkHttpClient.Builder.defaultTimeouts(debug: Boolean): OkHttpClient.Builder {
    // When debug is true, the client waits 240 seconds instead of 30 to connect, read and write.
    val connectValue: Long = if (debug) DEBUG_CONNECT_TIMEOUT else CONNECT_TIMEOUT
    val readWriteValue: Long = if (debug) DEBUG_READ_WRITE_TIMEOUT else READ_WRITE_TIMEOUT

    return this
        .also { connectTimeout(connectValue, TimeUnit.SECONDS) }
        .also { readTimeout(readWriteValue, TimeUnit.SECONDS) }
        .also { writeTimeout(readWriteValue, TimeUnit.SECONDS) }
}
