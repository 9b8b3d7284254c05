/*
 * Checks email syntax with Apache Commons EmailValidator, which rejects local domains and accepts
 * bare TLDs.
 */
package com.melvinia.beacon.internal.core.extensions

import org.apache.commons.validator.routines.EmailValidator

internal fun String.isValidEmail(): Boolean =
    EmailValidator.getInstance(false, true)
        .isValid(this)
