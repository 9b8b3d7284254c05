/*
 * Defines the set of chat input events as subclasses of one abstract base, and consumers tell them
 * apart by type. Events with no data are singletons reached through their static instance field
 * and compare by identity, since they keep Object's equals. Each event that carries one value (a
 * flag, a string, a list, a Uri, an update or an attachment) compares and hashes by that value
 * alone. Equality is null-safe, and a null value hashes to 0. The value is read back through its
 * getter.
 */
package app.chat2;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.local.db.ChatEventDao;

import app.chat3.ChatAttachmentUi;

import app.chat.ChatState.Update;

import java.util.List;

public abstract class ChatEvent {

	public ChatEvent() {
	}

	/**
	 * Has no equals or toString override, so only the shared instance matches itself and printing
	 * gives Object's class-name-and-hash text. An object built with new would never equal
	 * instance, which breaks any check against it; the same holds for every data-free event below.
	 */
	public static final class UserTyping extends ChatEvent {

		public static final UserTyping instance = new UserTyping();
	}

	public static final class ExitChatClick extends ChatEvent {

		public final boolean fromBack;

		public ExitChatClick(boolean fromBack) {
			this.fromBack = fromBack;
		}

		public final boolean getFromBack() {
			return fromBack;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// Equal when o is this very object, or another ExitChatClick holding the same
				// flag; null and other event types fail the instanceof test and give false.
				if (!(o instanceof ExitChatClick) || this.fromBack != ((ExitChatClick)o).fromBack) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Both branches give 1 for true and 0 for false, so events that are equal by flag
			// always hash the same, as equals requires.
			boolean value = this.fromBack;
			int hash;
			if (value) {
				hash = 1;
			} else {
				hash = value ? 1 : 0;
			}

			return hash;
		}

		@Override
		public String toString() {
			// Prints, for example, ExitChatClick(fromBack=true).
			return "ExitChatClick(fromBack=" + this.fromBack + ")";
		}
	}

	public static final class OnCreate extends ChatEvent {

		public final boolean chatEnded;

		public OnCreate(boolean chatEnded) {
			this.chatEnded = chatEnded;
		}

		public final boolean getChatEnded() {
			return chatEnded;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// Same rule as ExitChatClick: equal only to an OnCreate holding the same chatEnded
				// value.
				if (!(o instanceof OnCreate) || this.chatEnded != ((OnCreate)o).chatEnded) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			// true hashes to 1 and false to 0.
			boolean value = this.chatEnded;
			int hash;
			if (value) {
				hash = 1;
			} else {
				hash = value ? 1 : 0;
			}

			return hash;
		}

		@Override
		public String toString() {
			return "OnCreate(chatEnded=" + this.chatEnded + ")";
		}
	}

	public static final class BeaconClosed extends ChatEvent {

		public static final BeaconClosed instance = new BeaconClosed();
	}

	public static final class UserStoppedTyping extends ChatEvent {

		public static final UserStoppedTyping instance = new UserStoppedTyping();
	}

	public static final class EndChat extends ChatEvent {

		public static final EndChat instance = new EndChat();
	}

	public static final class Dismiss extends ChatEvent {

		public static final Dismiss instance = new Dismiss();
	}

	public static final class SelectAttachment extends ChatEvent {

		public static final SelectAttachment instance = new SelectAttachment();
	}

	public static final class SaveEmail extends ChatEvent {

		public final String email;

		public SaveEmail(String email) {
			super();
			this.email = email;
		}

		public final String getEmail() {
			return this.email;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				// Intrinsics.areEqual treats two null emails as equal and otherwise calls
				// String.equals. A SaveEmail holding null therefore equals another SaveEmail
				// holding null, but never one holding an address.
				if (!(other instanceof SaveEmail) || !Intrinsics.areEqual(this.email, ((SaveEmail)other).email)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			String value = this.email;
			// A null email hashes to 0, in step with the null-safe equals above.
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "SaveEmail(email=" + this.email + ")";
		}
	}

	public static final class ChatEventsReceived extends ChatEvent {

		/**
		 * The reference is kept as passed and not copied, so later changes to the caller's list
		 * show through getEvents, equals and hashCode.
		 */
		public final List<ChatEventDao.EventFull> events;

		public ChatEventsReceived(List<ChatEventDao.EventFull> events) {
			super();
			this.events = events;
		}

		public final List<ChatEventDao.EventFull> getEvents() {
			return this.events;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				// Uses List.equals: same size and pairwise equal elements in the same order. The
				// same events in a different order therefore compare unequal.
				if (!(other instanceof ChatEventsReceived) || !Intrinsics.areEqual(this.events, ((ChatEventsReceived)other).events)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			List<ChatEventDao.EventFull> value = this.events;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "ChatEventsReceived(events=" + this.events + ")";
		}
	}

	public static final class ChatStateUpdateReceived extends ChatEvent {

		public final Update update;

		public ChatStateUpdateReceived(Update update) {
			super();
			this.update = update;
		}

		public final Update getUpdate() {
			return this.update;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				// Equality rests on the equals of Update, which this class does not define.
				if (!(other instanceof ChatStateUpdateReceived) || !Intrinsics.areEqual(this.update, ((ChatStateUpdateReceived)other).update)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			Update value = this.update;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "ChatStateUpdateReceived(update=" + this.update + ")";
		}
	}

	public static final class SendMessage extends ChatEvent {

		public final String message;

		public SendMessage(String message) {
			super();
			this.message = message;
		}

		public final String getMessage() {
			return this.message;
		}

		@Override
		public boolean equals(Object other) {
			if (this != other) {
				// Compared by String.equals, so case and whitespace differences make two
				// SendMessage events unequal.
				if (!(other instanceof SendMessage) || !Intrinsics.areEqual(this.message, ((SendMessage)other).message)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			String value = this.message;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "SendMessage(message=" + this.message + ")";
		}
	}

	public static final class SendSelectedAttachment extends ChatEvent {

		public final Uri fileUri;

		public SendSelectedAttachment(Uri fileUri) {
			super();
			this.fileUri = fileUri;
		}

		public final Uri getFileUri() {
			return this.fileUri;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// Two attachment events are equal when their Uris are equal by Uri.equals, or when
				// both are null.
				if (!(o instanceof SendSelectedAttachment) || !Intrinsics.areEqual(this.fileUri, ((SendSelectedAttachment)o).fileUri)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			Uri value = this.fileUri;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "SendSelectedAttachment(fileUri=" + this.fileUri + ")";
		}
	}

	public static final class ResendFailedMessage extends ChatEvent {

		public final String id;

		public ResendFailedMessage(String id) {
			super();
			this.id = id;
		}

		public final String getId() {
			return this.id;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				if (!(o instanceof ResendFailedMessage) || !Intrinsics.areEqual(this.id, ((ResendFailedMessage)o).id)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			String value = this.id;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "ResendFailedMessage(id=" + this.id + ")";
		}
	}

	public static final class ResendFailedAttachment extends ChatEvent {

		public final String id;

		public ResendFailedAttachment(String id) {
			super();
			this.id = id;
		}

		public final String getId() {
			return this.id;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// The instanceof check means a ResendFailedAttachment never equals a
				// ResendFailedMessage, even when both hold the same id.
				if (!(o instanceof ResendFailedAttachment) || !Intrinsics.areEqual(this.id, ((ResendFailedAttachment)o).id)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			String value = this.id;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "ResendFailedAttachment(id=" + this.id + ")";
		}
	}

	public static final class OpenAttachment extends ChatEvent {

		public final ChatAttachmentUi attachment;

		public OpenAttachment(ChatAttachmentUi attachment) {
			super();
			this.attachment = attachment;
		}

		public final ChatAttachmentUi getAttachment() {
			return this.attachment;
		}

		@Override
		public boolean equals(Object o) {
			if (this != o) {
				// Equality is delegated to ChatAttachmentUi.equals, with null-safe handling of a
				// missing attachment.
				if (!(o instanceof OpenAttachment) || !Intrinsics.areEqual(this.attachment, ((OpenAttachment)o).attachment)) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int hashCode() {
			ChatAttachmentUi value = this.attachment;
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "OpenAttachment(attachment=" + this.attachment + ")";
		}
	}
}
