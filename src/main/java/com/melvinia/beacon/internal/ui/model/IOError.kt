/*
 * Attachment error with only a message; it always passes null as the source.
 */
package com.melvinia.beacon.internal.ui.model

internal class IOError(
    message: String
) : AttachmentError(message, null)
