/*
 * Holds one shared KoinApplication; get() throws IllegalStateException until koinApplication is
 * assigned.
 */
package app.koin

import org.koin.core.KoinApplication

object KoinHolder : KoinProvider {
    @JvmField
    var koinApplication: KoinApplication? = null

    override fun get() = koinApplication
        ?: throw IllegalStateException("KoinApplication has not been started")
}
