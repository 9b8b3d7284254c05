/*
 * Models a message row as a ChatEventUi, forwarding id, type, status, author and three flags to
 * the base constructor while keeping its own copies and adding the body, a createdAt string and
 * isPreviousLineItem. It does not override isSameEvent, so the base test applies and two messages
 * differing only in body count as the same event. equals and hashCode, by contrast, cover all ten
 * fields declared here, body included.
 */
package app.chat3;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;

public final class ChatMessageUi extends ChatEventUi {
    public final String messageId;
    public final ChatEventType messageType;
    public final ChatEventStatus messageStatus;
    public final String body;
    public final String createdAt;
    /**
     * Same value the base receives as isPreviousFromSameAuthor; hasNextSameAuthor likewise mirrors
     * isNextFromSameAuthor.
     */
    public final boolean hasPreviousSameAuthor;
    public final boolean hasNextSameAuthor;
    /**
     * Exists only in this class; it is stored, compared and printed but not passed to the base.
     */
    public final boolean isPreviousLineItem;
    public final AuthorUi messageAuthor;
    /**
     * Passed to the base as isUpdatingTypingMessage; isTypingMessage reads eventType instead.
     */
    public final boolean isTypingUpdate;

    public final String getBody() {
        return this.body;
    }

    public final boolean hasNextSameAuthor() {
        return this.hasNextSameAuthor;
    }

    public final boolean isPreviousLineItem() {
        return this.isPreviousLineItem;
    }

    public final ChatEventType getMessageType() {
        return this.messageType;
    }

    public final AuthorUi getMessageAuthor() {
        return this.messageAuthor;
    }

    public final boolean hasPreviousSameAuthor() {
        return this.hasPreviousSameAuthor;
    }

    /**
     * Returns the same object the base exposes through getEventStatus.
     */
    public final ChatEventStatus getStatus() {
        return this.messageStatus;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ChatMessageUi) {
                ChatMessageUi that = (ChatMessageUi)other;
                // Base fields are not compared directly, but they come from the same constructor
                // arguments as the ten compared here.
                if (Intrinsics.areEqual(this.messageId, that.messageId) && Intrinsics.areEqual(this.messageType, that.messageType) && Intrinsics.areEqual(this.messageStatus, that.messageStatus) && Intrinsics.areEqual(this.body, that.body) && Intrinsics.areEqual(this.createdAt, that.createdAt) && this.hasPreviousSameAuthor == that.hasPreviousSameAuthor && this.hasNextSameAuthor == that.hasNextSameAuthor && this.isPreviousLineItem == that.isPreviousLineItem && Intrinsics.areEqual(this.messageAuthor, that.messageAuthor) && this.isTypingUpdate == that.isTypingUpdate) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = (this.messageId != null ? this.messageId.hashCode() : 0) * 31;
        result = (result + (this.messageType != null ? this.messageType.hashCode() : 0)) * 31;
        result = (result + (this.messageStatus != null ? this.messageStatus.hashCode() : 0)) * 31;
        result = (result + (this.body != null ? this.body.hashCode() : 0)) * 31;
        result = (result + (this.createdAt != null ? this.createdAt.hashCode() : 0)) * 31;
        result = (result + (this.hasPreviousSameAuthor ? 1 : 0)) * 31;
        result = (result + (this.hasNextSameAuthor ? 1 : 0)) * 31;
        result = (result + (this.isPreviousLineItem ? 1 : 0)) * 31;
        result = (result + (this.messageAuthor != null ? this.messageAuthor.hashCode() : 0)) * 31;
        return result + (this.isTypingUpdate ? 1 : 0);
    }

    public String toString() {
        // Prints under the label ChatEventUi, with eventId, eventType and other labels that differ
        // from the field names.
        return "ChatEventUi(eventId=" + this.messageId + ", eventType=" + this.messageType + ", eventStatus=" + this.messageStatus + ", body=" + this.body + ", createdAt=" + this.createdAt + ", eventIsPreviousMessageFromSameAuthor=" + this.hasPreviousSameAuthor + ", eventIsNextMessageFromSameAuthor=" + this.hasNextSameAuthor + ", isPreviousMessageLineItem=" + this.isPreviousLineItem + ", eventAuthor=" + this.messageAuthor + ", eventIsUpdatingATypingMessage=" + this.isTypingUpdate + ")";
    }

    public ChatMessageUi(String eventId, ChatEventType eventType, ChatEventStatus eventStatus, String body, String createdAt, boolean hasPreviousSameAuthor, boolean hasNextSameAuthor, boolean isPreviousLineItem, AuthorUi eventAuthor, boolean isTypingUpdate) {
        // Argument order differs from the base: the author, ninth here, goes fourth, and
        // isTypingUpdate, last here, goes fifth. Because the base checks run first, a null
        // eventId, eventType, eventStatus or eventAuthor is reported as id, type, status or
        // author; only body and createdAt reach their own checks below.
        super(eventId, eventType, eventStatus, eventAuthor, isTypingUpdate, hasPreviousSameAuthor, hasNextSameAuthor);
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(eventStatus, "eventStatus");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(createdAt, "createdAt");
        Intrinsics.checkNotNullParameter(eventAuthor, "eventAuthor");
        this.messageId = eventId;
        this.messageType = eventType;
        this.messageStatus = eventStatus;
        this.body = body;
        this.createdAt = createdAt;
        this.hasPreviousSameAuthor = hasPreviousSameAuthor;
        this.hasNextSameAuthor = hasNextSameAuthor;
        this.isPreviousLineItem = isPreviousLineItem;
        this.messageAuthor = eventAuthor;
        this.isTypingUpdate = isTypingUpdate;
    }
}
