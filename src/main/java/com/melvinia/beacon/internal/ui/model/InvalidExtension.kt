package com.melvinia.beacon.internal.ui.model

import attachment.document.file.compat.DocumentFileCompat

/**
 * Keeps the rejected file alongside the message, as FileTooLarge does.
 */
internal class InvalidExtension(
    message: String,
    documentFileCompat: DocumentFileCompat
) : AttachmentError(message, documentFileCompat)
