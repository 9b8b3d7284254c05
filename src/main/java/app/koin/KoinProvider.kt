/*
 * Defines access to a KoinApplication, which implementations return from get().
 */
package app.koin

import org.koin.core.KoinApplication

interface KoinProvider {
    fun get(): KoinApplication
}
