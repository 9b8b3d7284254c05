package model

import account.AccountModels.AccountStatusType

/** The account state the screens show, built from StatusModels.AccountStatus.toUiState(). */
data class ConfigPayload(
    val status: AccountStatusType,
    val uiLogging: Boolean,
    val code: String,
    val isLinked: Boolean
)
