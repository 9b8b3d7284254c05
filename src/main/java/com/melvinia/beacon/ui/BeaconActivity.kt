package com.melvinia.beacon.ui

import android.content.Context
import android.content.Intent
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity

/**
 * The SDK's entry: opens its home screen, optionally for a signed-in user's signature. The intent
 * keys are the ones its screens read.
 */
class BeaconActivity private constructor() {
    companion object {
        const val KEY_SIGNATURE = "com.melvinia.beacon.ui.KEY_SIGNATURE"
        const val KEY_SCREEN_SELECTOR = "com.melvinia.beacon.ui.KEY_SCREEN_SELECTOR"

        @JvmStatic
        @JvmOverloads
        fun open(context: Context, signature: String = "") {
            val intent = Intent(context, HomeActivity::class.java).putExtra(KEY_SIGNATURE, signature)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the screen a deep-link selector names (through CustomNavigateActivity). */
        @JvmStatic
        fun open(context: Context, signature: String, selector: com.melvinia.beacon.internal.core.model.BeaconScreenSelector) =
            com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateActivity.start(context, signature, selector)
    }
}
