package app.model

import android.net.Uri
import document.AttachmentSource

/** A picked file copied into the SDK's temp folder, ready to upload. */
data class Attachment(val originalUri: String, val fileInfo: AttachmentSource) {
    val name: String get() = fileInfo.nameWithExtension()

    fun getOriginalUriAsUri(): Uri = Uri.parse(originalUri)

    fun getFileName(): String = name

    val file: AttachmentSource get() = fileInfo

    val originalUriAsUri: Uri @JvmName("originalUriAsUri") get() = getOriginalUriAsUri()

    // The kind of file, by its extension, for the icon a list shows beside it
    val isPdf: Boolean get() = fileInfo.extension() == "pdf"
    val isImage: Boolean get() = fileInfo.extension() in listOf("jpg", "jpeg", "png", "gif", "heic")
    val isExcel: Boolean get() = fileInfo.extension() in listOf("xls", "xlsx", "csv")
    val isVideo: Boolean get() = fileInfo.extension() in listOf("mp4", "mov")
    val isAudio: Boolean get() = fileInfo.type.startsWith("audio/")
    val isPpt: Boolean get() = fileInfo.extension() in listOf("ppt", "pptx")
    val isCode: Boolean get() = fileInfo.extension() in listOf("html", "json", "xml")
    val isWord: Boolean get() = fileInfo.extension() in listOf("doc", "docx")
    val isZip: Boolean get() = fileInfo.extension() == "zip"
    val isText: Boolean get() = fileInfo.extension() == "txt"
}
