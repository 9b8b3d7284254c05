package com.melvinia.beacon.internal.ui.model

import a.a.a.a.a_2

/**
 * Open so other errors can subclass it. documentFileCompat may be null.
 */
open class AttachmentError(
    message: String,
    val documentFileCompat: a_2?
) : Throwable(message)
