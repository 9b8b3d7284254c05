package com.melvinia.beacon.internal.presentation.common

import androidx.core.content.FileProvider

/** The SDK's own FileProvider, through which other apps open the attachments it downloaded. */
class BeaconFileProvider : FileProvider() {
    companion object {
        /** Added to the app's package name to make the provider's authority. */
        val authoritySuffix = ".beacon.fileprovider"
    }
}
