/*
 * Carries three nullable strings: a company, a job title and an avatar URL.
 */
package com.melvinia.beacon.internal.core.model

internal data class SpecialUserAttributesCheckResult(
    val validCompany: String?,
    val validJobTitle: String?,
    val validAvatarURL: String?
)
