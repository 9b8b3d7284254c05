/*
 * Throwable that carries a message plus an optional attachment source; open for subclassing.
 */
package com.melvinia.beacon.internal.ui.model

import document.AttachmentSource

open class AttachmentError(
    message: String,
    val documentFileCompat: AttachmentSource?
) : Throwable(message)
