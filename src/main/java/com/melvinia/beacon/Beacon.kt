package com.melvinia.beacon

import android.content.Context
import app.koin.KoinHolder
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.di.beaconModules
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication

/**
 * The support SDK's set-up: the app calls [init] once at its start, then builds its beacon with
 * [Builder] before opening the SDK (com.melvinia.beacon.ui.BeaconActivity.open).
 */
class Beacon private constructor(val beaconId: String, private val logs: Boolean) {

    class Builder {
        private var beaconId = ""
        private var logsEnabled = false

        fun withBeaconId(beaconId: String) = apply { this.beaconId = beaconId }

        fun withLogsEnabled(enabled: Boolean) = apply { logsEnabled = enabled }

        /** Makes this the SDK's beacon: its id scopes every request to the support API. */
        fun build(): Beacon = Beacon(beaconId, logsEnabled).also {
            current = it
            KoinHolder.get().koin.get<BeaconDatastore>().setBeaconId(beaconId)
        }
    }

    companion object {
        private var current: Beacon? = null

        /**
         * Starts the SDK's own Koin application (kept apart from any the app may start) on the
         * application context. A second call replaces the first application.
         */
        @JvmStatic
        fun init(context: Context) {
            KoinHolder.koinApplication?.close()
            KoinHolder.koinApplication = koinApplication {
                androidContext(context.applicationContext)
                modules(beaconModules)
            }
        }

        @JvmStatic
        fun logsEnabled(): Boolean = current?.logs ?: false
    }
}
