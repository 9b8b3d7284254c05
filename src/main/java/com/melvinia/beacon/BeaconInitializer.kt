package com.melvinia.beacon

import android.content.Context
import app.koin.KoinHolder

/** Starts the SDK for code the system starts on its own (a receiver), unless it is started already. */
object BeaconInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        if (KoinHolder.koinApplication == null) Beacon.init(context)
    }
}
