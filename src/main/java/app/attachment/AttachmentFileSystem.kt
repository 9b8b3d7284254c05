/*
 * Describes a picked attachment URI by its name, MIME type, size and whether it exists, and copies
 * the URI's bytes into a fixed cache subfolder that clearTempFiles empties. copyToLocal takes the
 * copy's file name from attachmentSourceFor.
 */
package app.attachment

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import document.AttachmentSource
import java.io.File

/** Where attachments are read from and copied to: the SDK's temp folder in the app's cache. */
internal class AttachmentFileSystem(private val context: Context) {

    fun tempDirectory(): File = File(context.cacheDir, "beacon_attachments")

    fun ensureDirectory(directory: File): File = directory.apply { mkdirs() }

    fun attachmentSourceFor(uri: Uri): AttachmentSource {
        // URIs without a scheme and file URIs are read straight from disk. The type comes from the
        // lowercased extension, so "Photo.JPG" gives image/jpeg, with application/octet-stream as
        // the fallback. A missing file reports length 0 and exists false.
        if (uri.scheme == null || uri.scheme == "file") {
            val file = File(uri.path.orEmpty())
            val type = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
            return AttachmentSource(uri, file.name, type, file.length(), file.exists())
        }
        var name = uri.lastPathSegment.orEmpty()
        // -1 marks an unknown size. When the provider gives no row, the name stays the URI's last
        // path segment and the source counts as not existing.
        var size = -1L
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                size = it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
            }
        }
        val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
        return AttachmentSource(uri, name, type, size, size >= 0)
    }

    /** Copies the picked file into the temp folder and returns the copy's file URI. */
    fun copyToLocal(uri: Uri): Uri {
        val source = attachmentSourceFor(uri)
        // File(name).name keeps only the last part of the display name, so "a/b.png" is written as
        // b.png in the temp folder. A file of that name already there is overwritten.
        val target = File(ensureDirectory(tempDirectory()), File(source.name).name)
        val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Cannot read $uri")
        input.use { inp -> target.outputStream().use { inp.copyTo(it) } }
        return Uri.fromFile(target)
    }

    fun clearTempFiles() {
        // Deletes only the folder's direct entries. listFiles gives null when the folder is
        // absent, and then nothing happens.
        tempDirectory().listFiles()?.forEach { it.delete() }
    }
}
