/*
 * Turns attachments into local files and upload parts. A response body can be streamed into a temp
 * file, and a picked URI is validated for size and extension before it is copied locally. An
 * existing file can be wrapped as a multipart form-data part. Checks and copy failures surface as
 * AttachmentUploadException, and temp files are removed through the file system's clearTempFiles.
 */
package app.attachment

import android.net.Uri
import app.model.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import document.AttachmentSource
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

internal class AttachmentHelper(
	private val fileSystem: AttachmentFileSystem,
	private val stringResolver: LocalizedStrings
) {

	fun downloadToFile(filename: String, body: ResponseBody): File {
		val tempDirectory = fileSystem.ensureDirectory(fileSystem.tempDirectory())

		// Only the first two dot-separated pieces are used, e.g. "report.pdf" gives name "report"
		// and extension "pdf".
		val (name, extension) = if (filename.contains(".")) filename.split(".") else listOf(filename, "")

		// createTempFile needs a prefix of at least three characters, so "ab" becomes "ab_".
		val file = File.createTempFile(name.padEnd(3, '_'), ".$extension", tempDirectory)
		val source = body.source()
		val sink = file.sink().buffer()
		val sinkBuffer = sink.buffer
		var read = 0L
		val bufferSize = 8192L
		// Each pass moves up to 8192 bytes into the sink's buffer and emits them to the file,
		// stopping when read returns -1 at end of body.
		while (read != -1L) {
			read = source.read(sinkBuffer, bufferSize)
			sink.emit()
		}
		sink.flush()
		sink.close()
		source.close()
		return file
	}

	suspend fun validateAndMakeLocalCopy(uri: Uri): Attachment {
		val attachmentSource = fileSystem.attachmentSourceFor(uri)
		validateAttachment(attachmentSource)
		try {
			val copyUri = fileSystem.copyToLocal(uri).toString()
			return Attachment(copyUri, attachmentSource)
		} catch (error: RuntimeException) {
			throw AttachmentUploadException(stringResolver.getAttachmentErrorText(), attachmentSource)
		}
	}

	suspend fun deleteTempFiles() {
		fileSystem.clearTempFiles()
	}

	fun createMultipartPart(fileUri: Uri, name: String?, formDataName: String = "attachments[]"): MultipartBody.Part {
		val source = fileSystem.attachmentSourceFor(fileUri)
		// An explicit name overrides the source's own name and extension.
		val uploadName = name ?: source.nameWithExtension()

		// A URI without a path, or a source that does not exist, ends in FileNotFoundException.
		return fileUri.path
				?.takeIf { source.exists() }
				?.let {
					createRequestBody(it, source.type)
							.let { MultipartBody.Part.createFormData(formDataName, uploadName, it) }
				} ?: throw FileNotFoundException("Could not read attachment $uploadName")
	}

	/**
	 * An unparseable mime type gives a null media type rather than an error.
	 */
	fun createRequestBody(path: String, mimeType: String): RequestBody = File(path).asRequestBody(mimeType.toMediaTypeOrNull())

	fun validateAttachment(source: AttachmentSource) {
		try {
			when {
				// The limit is 10,000,000 bytes, and size is checked before extension.
				source.size > 10_000_000L -> throw FileTooLarge(stringResolver.getAttachmentSizeErrorText(), source)
				!source.isValidExtension() -> throw InvalidExtension(stringResolver.getInvalidAttachmentExtensionError(source.extension()), source)
			}
		} catch (error: Exception) {
			throw AttachmentUploadException(stringResolver.getAttachmentErrorText(), source)
		}
	}
}
