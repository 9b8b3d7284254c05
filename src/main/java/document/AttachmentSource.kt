package document

import android.net.Uri

/** A file the user picked to attach: where it is, its name and type, its size and whether it is there. */
data class AttachmentSource(
    val uri: Uri,
    val name: String,
    val type: String,
    val size: Long,
    private val present: Boolean,
) {
    fun exists(): Boolean = present

    fun extension(): String = name.substringAfterLast('.', "").lowercase()

    fun nameWithExtension(): String = name

    fun isValidExtension(): Boolean = extension() in VALID_EXTENSIONS

    companion object {
        val VALID_EXTENSIONS = listOf(
            "jpg", "jpeg", "png", "gif", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "txt", "csv", "zip", "mp4", "mov", "heic",
        )
    }
}
