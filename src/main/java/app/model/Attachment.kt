package app.model

import android.net.Uri
import document.AttachmentSource

/** A picked file copied into the SDK's temp folder, ready to upload. */
data class Attachment(val originalUri: String, val fileInfo: AttachmentSource) {
    val name: String get() = fileInfo.nameWithExtension()

    fun getOriginalUriAsUri(): Uri = Uri.parse(originalUri)

    fun getFileName(): String = name
}
