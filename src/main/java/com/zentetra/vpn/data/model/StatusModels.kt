/*
 * Holds a serializable account status record whose nullable fields are turned into a ConfigPayload
 * UI state. toUiState relies on parseStatus and falls back to LOADING when the status matches no
 * AccountStatusType name. daysUntilExpiry treats expiry as Unix seconds.
 */
package com.zentetra.vpn.data.model

import account.AccountModels.AccountStatusType
import kotlinx.serialization.Serializable
import model.ConfigPayload

class StatusModels {
    @Serializable
    data class AccountStatus(
        var status: String? = null,
        var expiry: String? = null,
        var code: String? = null,
        var ui_logging: Boolean? = false,
        var linked: Boolean? = false
    ) {
        fun daysUntilExpiry(): Int {
            // A missing or non-numeric expiry becomes 0, which gives a large negative day count.
            val expiryTimestamp = expiry?.toIntOrNull() ?: 0
            val currentTimestamp = System.currentTimeMillis() / 1000
            val diffSeconds = expiryTimestamp - currentTimestamp
            // Integer division truncates toward zero, so 90000 seconds left gives 1 day and -3600
            // gives 0.
            return (diffSeconds / 86400).toInt()
        }

        fun parseStatus(): AccountStatusType? {
            return try {
                // A null status becomes LOADING; other values are uppercased so lowercase input
                // matches an upper-case constant name.
                val normalizedStatus = status?.uppercase() ?: AccountStatusType.LOADING.name
                // valueOf throws on an unknown name, and the catch below turns that into null.
                AccountStatusType.valueOf(normalizedStatus)
            } catch (_: Exception) {
                null
            }
        }

        fun toUiState(): ConfigPayload {
            return ConfigPayload(
                status = parseStatus() ?: AccountStatusType.LOADING,
                uiLogging = ui_logging ?: false,
                code = code ?: "",
                isLinked = linked ?: false
            )
        }
    }
}
