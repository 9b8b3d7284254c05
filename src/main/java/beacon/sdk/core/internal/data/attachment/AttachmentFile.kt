package beacon.sdk.core.internal.data.attachment

import app.model.Attachment

/** A change to the attachment list a screen shows: a picked file to add, or a file name to remove. */
sealed class AttachmentFile {
    data class Add(val attachment: Attachment) : AttachmentFile()

    data class Remove(val name: String) : AttachmentFile()
}
