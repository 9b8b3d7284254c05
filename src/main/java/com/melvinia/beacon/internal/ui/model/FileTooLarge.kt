package com.melvinia.beacon.internal.ui.model

import attachment.document.file.compat.DocumentFileCompat

/**
 * Keeps the rejected file with the message, unlike IOError, which has no file.
 */
internal class FileTooLarge(
    message: String,
    documentFileCompat: DocumentFileCompat
) : AttachmentError(message, documentFileCompat)
