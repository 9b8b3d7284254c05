package model

import account.AccountModels.AccountStatusType

/** The account state the screens show, built from StatusModels.AccountStatus.toUiState(). */
data class ConfigPayload(
    val status: AccountStatusType,
    val uiLogging: Boolean,
    val code: String,
    val isLinked: Boolean,
    val title: String = "",
    val email: String = "",
    val isAccessBlocked: Boolean = false,
    val isPaymentAvailable: Boolean = false,
    val isConnected: Boolean = false
) {
    /** An account that may use the VPN is asked for the VPN consent. */
    fun shouldRequestVpn(): Boolean = status == AccountStatusType.ACTIVE || status == AccountStatusType.IN_TRIAL ||
        status == AccountStatusType.GOOGLE_ACTIVE || status == AccountStatusType.AMAZON_ACTIVE
}
