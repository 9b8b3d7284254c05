package app.chat2;

import android.net.Uri;

import cc.q_2;

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException;

/**
 * Base of the chat side effects. This toString prints only the simple class name, so singletons
 * print as e.g. "Noop". Subclasses that carry data override it to include their field.
 */
public abstract class ChatSideEffect {

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	public ChatSideEffect() {
	}

	/**
	 * Data-less effects don't override equals and compare by identity, so always use the instance
	 * field.
	 */
	public static final class Noop extends ChatSideEffect {

		public static final Noop instance = new Noop();
	}

	public static final class Dismissed extends ChatSideEffect {

		public static final Dismissed instance = new Dismissed();
	}

	public static final class Effect extends ChatSideEffect {

		public static final Effect instance = new Effect();
	}

	public static final class Idle extends ChatSideEffect {

		public static final Idle instance = new Idle();
	}

	public static final class Refresh extends ChatSideEffect {

		public static final Refresh instance = new Refresh();
	}

	public static final class Reload extends ChatSideEffect {

		public static final Reload instance = new Reload();
	}

	public static final class Finish extends ChatSideEffect {

		public static final Finish instance = new Finish();
	}

	public static final class Scroll extends ChatSideEffect {

		public static final Scroll instance = new Scroll();
	}

	public static final class Navigate extends ChatSideEffect {

		public static final Navigate instance = new Navigate();
	}

	public static final class AttachmentUploadError extends ChatSideEffect {

		public final AttachmentUploadException exception;

		public AttachmentUploadError(AttachmentUploadException exception) {
			super();
			this.exception = exception;
		}

		public final AttachmentUploadException getException() {
			return this.exception;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				if (!(other instanceof AttachmentUploadError) || !q_2.a(this.exception, ((AttachmentUploadError)other).exception)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * A null exception hashes to 0.
		 */
		@Override
		public int hashCode() {
			AttachmentUploadException value = this.exception;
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
				if (!(o instanceof OpenLocalFile) || !q_2.a(this.uri, ((OpenLocalFile)o).uri)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * A null uri hashes to 0.
		 */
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
