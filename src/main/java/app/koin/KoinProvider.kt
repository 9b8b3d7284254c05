package app.koin

import wg.KoinApplication

/**
 * get() never returns null, so callers need no null check.
 */
interface KoinProvider {
    fun get(): KoinApplication
}
