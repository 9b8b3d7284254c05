/*
 * Attachment error that hands both the message and the AttachmentSource to its base class.
 */
package com.melvinia.beacon.internal.ui.model

import document.AttachmentSource

internal class InvalidExtension(
    message: String,
    documentFileCompat: AttachmentSource
) : AttachmentError(message, documentFileCompat)
