package com.melvinia.beacon.internal.core.di

import app.koin.KoinHolder
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * The SDK's own Koin: every class that asks for its dependencies under the KoinHolder or KoinAware
 * names resolves them from the isolated application in app.koin.KoinHolder, never the global one.
 */
interface KoinAware : KoinComponent {
    override fun getKoin(): Koin = KoinHolder.get().koin
}
