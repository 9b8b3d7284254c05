/*
 * Names the screen a deep link opens, as a Serializable value with Home as the default.
 */
package com.melvinia.beacon.internal.core.model

import java.io.Serializable

/** The screen a deep link into the SDK opens. */
sealed class BeaconScreenSelector : Serializable {
    /**
     * Plain objects come back as new instances after Java deserialization, so test them with is,
     * not ==.
     */
    object Home : BeaconScreenSelector()
    object Answers : BeaconScreenSelector()
    data class Search(val query: String) : BeaconScreenSelector()
    data class Article(val articleId: String) : BeaconScreenSelector()
    object Ask : BeaconScreenSelector()
    object Chat : BeaconScreenSelector()
    object PreviousMessages : BeaconScreenSelector()

    companion object {
        @JvmStatic
        fun default(): BeaconScreenSelector = Home
    }
}
