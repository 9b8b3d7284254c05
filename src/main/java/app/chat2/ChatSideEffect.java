/*
 * Defines the side-effect values of the chat. Nine are stateless singletons reached through
 * instance, and two carry a payload: an AttachmentError or a Uri. The singletons keep Object's
 * identity equals, so checks must compare against instance; the payload types compare and hash by
 * their one field, with null-safe rules.
 */
package app.chat2;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.AttachmentError;

/**
 * Base of the chat side effects. This toString prints only the simple class name, so singletons
 * print as e.g. "ClearMessageInput". Subclasses that carry data override it to include their field.
 */
public abstract class ChatSideEffect {

	@Override
	public String toString() {
		// getSimpleName drops both the package and the enclosing class name, so the nested Refresh
		// type prints just Refresh.
		return this.getClass().getSimpleName();
	}

	public ChatSideEffect() {
	}

	/**
	 * Like every singleton here, it has an implicit public constructor. A new object would not
	 * equal instance under Object's identity equals.
	 */
	public static final class ClearMessageInput extends ChatSideEffect {

		public static final ClearMessageInput instance = new ClearMessageInput();
	}

	public static final class Dismissed extends ChatSideEffect {

		public static final Dismissed instance = new Dismissed();
	}

	public static final class AttachmentUploading extends ChatSideEffect {

		public static final AttachmentUploading instance = new AttachmentUploading();
	}

	public static final class AttachmentUploadFinished extends ChatSideEffect {

		public static final AttachmentUploadFinished instance = new AttachmentUploadFinished();
	}

	public static final class Refresh extends ChatSideEffect {

		public static final Refresh instance = new Refresh();
	}

	public static final class MaxAttachmentsReached extends ChatSideEffect {

		public static final MaxAttachmentsReached instance = new MaxAttachmentsReached();
	}

	public static final class GetAttachment extends ChatSideEffect {

		public static final GetAttachment instance = new GetAttachment();
	}

	public static final class AttachmentDownloadError extends ChatSideEffect {

		public static final AttachmentDownloadError instance = new AttachmentDownloadError();
	}

	public static final class Navigate extends ChatSideEffect {

		public static final Navigate instance = new Navigate();
	}

	public static final class AttachmentUploadError extends ChatSideEffect {

		public final AttachmentError exception;

		public AttachmentUploadError(AttachmentError exception) {
			super();
			this.exception = exception;
		}

		public final AttachmentError getException() {
			return this.exception;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				// Null-safe: two errors both holding null are equal; otherwise
				// AttachmentError.equals decides.
				if (!(other instanceof AttachmentUploadError) || !Intrinsics.areEqual(this.exception, ((AttachmentUploadError)other).exception)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			AttachmentError value = this.exception;
			// A null exception hashes to 0, keeping hashCode consistent with the null-safe equals.
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "AttachmentUploadError(exception=" + this.exception + ")";
		}
	}

	public static final class OpenLocalFile extends ChatSideEffect {

		public final Uri uri;

		public OpenLocalFile(Uri uri) {
			super();
			this.uri = uri;
		}

		public final Uri getUri() {
			return this.uri;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// Equal only to an OpenLocalFile whose Uri is equal by Uri.equals, or when both
				// Uris are null; a different side-effect type is never equal.
				if (!(o instanceof OpenLocalFile) || !Intrinsics.areEqual(this.uri, ((OpenLocalFile)o).uri)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			Uri value = this.uri;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "OpenLocalFile(uri=" + this.uri + ")";
		}
	}
}
