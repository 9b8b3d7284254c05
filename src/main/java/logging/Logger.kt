/*
 * Writes every message under one tag. d and debug both log at debug level, log at verbose, and the
 * Throwable overloads pass the exception to Log along with the message.
 */
package logging

import android.util.Log

/** The SDK's static log facade over android.util.Log. */
object Logger {
    private const val TAG = "Beacon"

    fun d(message: String) { Log.d(TAG, message) }

    fun debug(message: String) { Log.d(TAG, message) }

    fun log(message: String) { Log.v(TAG, message) }

    fun info(message: String) { Log.i(TAG, message) }

    fun warn(message: String) { Log.w(TAG, message) }

    fun warn(t: Throwable, message: String) { Log.w(TAG, message, t) }

    fun error(message: String) { Log.e(TAG, message) }

    fun error(t: Throwable, message: String) { Log.e(TAG, message, t) }
}
