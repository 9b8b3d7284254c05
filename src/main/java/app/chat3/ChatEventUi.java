/*
 * Base of the chat list rows: holds an event's id, type, status and author plus three display
 * flags, and decides with isSameEvent whether two rows describe the same event. ChatAttachmentUi
 * and ChatMessageUi pass their values up through the constructors here. equals is not overridden,
 * so plain ChatEventUi objects compare by identity.
 */
package app.chat3;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;

import java.io.Serializable;

public class ChatEventUi implements Serializable {
    public final String eventId;
    public final ChatEventType eventType;
    public final ChatEventStatus eventStatus;
    public final AuthorUi eventAuthor;
    public final boolean isUpdatingTypingMessage;
    public final boolean isPreviousFromSameAuthor;
    public final boolean isNextFromSameAuthor;

    public final AuthorUi getEventAuthor() {
        return this.eventAuthor;
    }

    public boolean isSameEvent(ChatEventUi other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Compares id, status, author id and the next-same-author flag only; type, the previous
        // flag, the typing flag and the author's name or photo are ignored, and two null author
        // ids count as equal. E.g. rows equal in all four but with isPreviousFromSameAuthor true
        // and false are the same event.
        return Intrinsics.areEqual(this.eventId, other.eventId) && this.eventStatus == other.eventStatus && Intrinsics.areEqual(this.eventAuthor.getId(), other.eventAuthor.getId()) && other.isNextFromSameAuthor == this.isNextFromSameAuthor;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final ChatEventStatus getEventStatus() {
        return this.eventStatus;
    }

    public final ChatEventType getEventType() {
        return this.eventType;
    }

    public final boolean isNextFromSameAuthor() {
        return this.isNextFromSameAuthor;
    }

    public final boolean isPreviousFromSameAuthor() {
        return this.isPreviousFromSameAuthor;
    }

    public final boolean isTypingMessage() {
        // Derived from eventType and independent of the isUpdatingTypingMessage flag, which is
        // stored separately.
        return this.eventType == ChatEventType.isTypingMessage;
    }

    public final boolean isUpdatingTypingMessage() {
        return this.isUpdatingTypingMessage;
    }

    public ChatEventUi(String eventId, ChatEventType eventType, ChatEventStatus eventStatus, AuthorUi eventAuthor, boolean isUpdatingTypingMessage, boolean isPreviousFromSameAuthor, boolean isNextFromSameAuthor) {
        // The names reported on null are id, type, status and author, not the parameter names.
        Intrinsics.checkNotNullParameter(eventId, "id");
        Intrinsics.checkNotNullParameter(eventType, "type");
        Intrinsics.checkNotNullParameter(eventStatus, "status");
        Intrinsics.checkNotNullParameter(eventAuthor, "author");
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventStatus = eventStatus;
        this.eventAuthor = eventAuthor;
        this.isUpdatingTypingMessage = isUpdatingTypingMessage;
        this.isPreviousFromSameAuthor = isPreviousFromSameAuthor;
        this.isNextFromSameAuthor = isNextFromSameAuthor;
    }

    // Flags whose bit is set in defaultsMask fall back to false.
    public ChatEventUi(String eventId, ChatEventType eventType, ChatEventStatus eventStatus, AuthorUi eventAuthor, boolean isUpdatingTypingMessage, boolean isPreviousFromSameAuthor, boolean isNextFromSameAuthor, int defaultsMask, DefaultConstructorMarker marker) {
        // Bits 0x10, 0x20 and 0x40 cover the fifth, sixth and seventh arguments; ChatAttachmentUi
        // passes 16, which clears only isUpdatingTypingMessage.
        this(eventId, eventType, eventStatus, eventAuthor, (defaultsMask & 0x10) != 0 ? false : isUpdatingTypingMessage, (defaultsMask & 0x20) != 0 ? false : isPreviousFromSameAuthor, (defaultsMask & 0x40) != 0 ? false : isNextFromSameAuthor);
    }
}
