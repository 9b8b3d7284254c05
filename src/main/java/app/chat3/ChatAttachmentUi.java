/*
 * Models one attachment in the chat list as a ChatEventUi whose event id is the attachment id and
 * whose type is always ChatEventType.attachment. The constructor forwards id, status, author and
 * the two same-author flags to ChatEventUi and also keeps its own copies, so getStatus and
 * getEventStatus return the same object. isSameEvent adds attachmentStatus to the base comparison,
 * while equals, hashCode and toString cover the fourteen fields declared here. A second
 * constructor fills defaults from a bit mask.
 */
package app.chat3;

import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;
import com.melvinia.beacon.internal.ui.extensions.StringExtensionsKt;

public final class ChatAttachmentUi extends ChatEventUi {
    public final String attachmentId;
    /**
     * Comes from the constructor's eventId parameter and differs from attachmentId, which becomes
     * the base eventId.
     */
    public final String parentEventId;
    public final ChatEventStatus mediaStatus;
    public final AuthorUi attachmentAuthor;
    public final String name;
    public final String url;
    /**
     * Compared with == in equals and hashed with Long.hashCode; the constructor does not check it,
     * so zero or negative sizes are stored as given.
     */
    public final long size;
    public final String mime;
    /**
     * Not null-checked by the constructor, like localUri, so either may be null.
     */
    public final String thumbnailUrl;
    public final boolean hasPreviousSameAuthor;
    public final boolean hasNextSameAuthor;
    public final Uri localUri;
    public final ChatAttachmentStatus attachmentStatus;
    public final boolean isFromUnfurling;

    public final String getAttachmentId() {
        return this.attachmentId;
    }

    public final boolean hasNextSameAuthor() {
        return this.hasNextSameAuthor;
    }

    public boolean isSameEvent(ChatEventUi other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Adds one condition to the base test: other must also be a ChatAttachmentUi with the same
        // attachmentStatus. Rows alike in id, status, author id and next flag but with
        // attachmentStatus Finished versus any other value are different events, and a
        // ChatMessageUi with the same id never matches.
        return super.isSameEvent(other) && (other instanceof ChatAttachmentUi && this.attachmentStatus == ((ChatAttachmentUi)other).attachmentStatus);
    }

    public final ChatAttachmentStatus getAttachmentStatus() {
        return this.attachmentStatus;
    }

    public final String getParentEventId() {
        return this.parentEventId;
    }

    public final boolean hasPreviousSameAuthor() {
        return this.hasPreviousSameAuthor;
    }

    public final ChatEventStatus getStatus() {
        return this.mediaStatus;
    }

    public final Uri getLocalUri() {
        return this.localUri;
    }

    public final String getName() {
        return this.name;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isFromUnfurling() {
        return this.isFromUnfurling;
    }

    public final boolean isGif() {
        // Delegates to StringExtensionsKt with mime, which the constructor requires to be
        // non-null.
        return StringExtensionsKt.isGif(this.mime);
    }

    public final boolean isImage() {
        return StringExtensionsKt.isImage(this.mime);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ChatAttachmentUi) {
                ChatAttachmentUi that = (ChatAttachmentUi)other;
                // Compares only the fields declared in this class; the base fields are not
                // compared directly, but they are filled from the same constructor arguments.
                if (Intrinsics.areEqual(this.attachmentId, that.attachmentId) && Intrinsics.areEqual(this.parentEventId, that.parentEventId) && Intrinsics.areEqual(this.mediaStatus, that.mediaStatus) && Intrinsics.areEqual(this.attachmentAuthor, that.attachmentAuthor) && Intrinsics.areEqual(this.name, that.name) && Intrinsics.areEqual(this.url, that.url) && this.size == that.size && Intrinsics.areEqual(this.mime, that.mime) && Intrinsics.areEqual(this.thumbnailUrl, that.thumbnailUrl) && this.hasPreviousSameAuthor == that.hasPreviousSameAuthor && this.hasNextSameAuthor == that.hasNextSameAuthor && Intrinsics.areEqual(this.localUri, that.localUri) && Intrinsics.areEqual(this.attachmentStatus, that.attachmentStatus) && this.isFromUnfurling == that.isFromUnfurling) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = (this.attachmentId != null ? this.attachmentId.hashCode() : 0) * 31;
        result = (result + (this.parentEventId != null ? this.parentEventId.hashCode() : 0)) * 31;
        result = (result + (this.mediaStatus != null ? this.mediaStatus.hashCode() : 0)) * 31;
        result = (result + (this.attachmentAuthor != null ? this.attachmentAuthor.hashCode() : 0)) * 31;
        result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
        // Folds url and then size in one step; Long.hashCode XORs the two 32-bit halves of size.
        result = ((result + (this.url != null ? this.url.hashCode() : 0)) * 31 + Long.hashCode(this.size)) * 31;
        result = (result + (this.mime != null ? this.mime.hashCode() : 0)) * 31;
        result = (result + (this.thumbnailUrl != null ? this.thumbnailUrl.hashCode() : 0)) * 31;
        result = (result + (this.hasPreviousSameAuthor ? 1 : 0)) * 31;
        result = (result + (this.hasNextSameAuthor ? 1 : 0)) * 31;
        result = (result + (this.localUri != null ? this.localUri.hashCode() : 0)) * 31;
        result = (result + (this.attachmentStatus != null ? this.attachmentStatus.hashCode() : 0)) * 31;
        return result + (this.isFromUnfurling ? 1 : 0);
    }

    public String toString() {
        // Labels differ from the field names: the class prints as ChatMediaUi, parentEventId as
        // eventId and attachmentAuthor as attachmentAuthorUi, so search logs by these labels.
        return "ChatMediaUi(attachmentId=" + this.attachmentId + ", eventId=" + this.parentEventId + ", mediaStatus=" + this.mediaStatus + ", attachmentAuthorUi=" + this.attachmentAuthor + ", name=" + this.name + ", url=" + this.url + ", size=" + this.size + ", mime=" + this.mime + ", thumbnail_url=" + this.thumbnailUrl + ", attachmentIsPreviousMessageFromSameAuthor=" + this.hasPreviousSameAuthor + ", attachmentIsNextMessageFromSameAuthor=" + this.hasNextSameAuthor + ", localUri=" + this.localUri + ", attachmentStatus=" + this.attachmentStatus + ", isFromUnfurling=" + this.isFromUnfurling + ")";
    }

    public ChatAttachmentUi(String attachmentId, String eventId, ChatEventStatus mediaStatus, AuthorUi attachmentAuthorUi, String name, String url, long size, String mime, String thumbnailUrl, boolean hasPreviousSameAuthor, boolean hasNextSameAuthor, Uri localUri, ChatAttachmentStatus attachmentStatus, boolean isFromUnfurling) {
        // ChatEventUi validates and stores the first four values before the checks below run, so a
        // null attachmentId, mediaStatus or author fails there under the names id, status or
        // author. Mask 16 is 0x10, the isUpdatingTypingMessage bit, so that base flag falls back
        // to false, the same as the false passed beside it.
        super(attachmentId, ChatEventType.attachment, mediaStatus, attachmentAuthorUi, false, hasPreviousSameAuthor, hasNextSameAuthor, 16, (DefaultConstructorMarker)null);
        Intrinsics.checkNotNullParameter(attachmentId, "attachmentId");
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(mediaStatus, "mediaStatus");
        Intrinsics.checkNotNullParameter(attachmentAuthorUi, "attachmentAuthorUi");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(attachmentStatus, "attachmentStatus");
        this.attachmentId = attachmentId;
        this.parentEventId = eventId;
        this.mediaStatus = mediaStatus;
        this.attachmentAuthor = attachmentAuthorUi;
        this.name = name;
        this.url = url;
        this.size = size;
        this.mime = mime;
        this.thumbnailUrl = thumbnailUrl;
        this.hasPreviousSameAuthor = hasPreviousSameAuthor;
        this.hasNextSameAuthor = hasNextSameAuthor;
        this.localUri = localUri;
        this.attachmentStatus = attachmentStatus;
        this.isFromUnfurling = isFromUnfurling;
    }

    // Arguments whose bit is set in defaultsMask take their default values.
    public ChatAttachmentUi(String attachmentId, String eventId, ChatEventStatus mediaStatus, AuthorUi attachmentAuthorUi, String name, String url, long size, String mime, String thumbnailUrl, boolean hasPreviousSameAuthor, boolean hasNextSameAuthor, Uri localUri, ChatAttachmentStatus attachmentStatus, boolean isFromUnfurling, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 0x200 is the tenth argument, hasPreviousSameAuthor, 0x400 the eleventh,
        // hasNextSameAuthor, and 0x1000 the thirteenth, attachmentStatus. A mask of 0x1600 sets
        // both flags to false and the status to Finished, while every other argument passes
        // through whatever the mask holds; marker is not read.
        this(attachmentId, eventId, mediaStatus, attachmentAuthorUi, name, url, size, mime, thumbnailUrl, (defaultsMask & 0x200) != 0 ? false : hasPreviousSameAuthor, (defaultsMask & 0x400) != 0 ? false : hasNextSameAuthor, localUri, (defaultsMask & 0x1000) != 0 ? ChatAttachmentStatus.Finished : attachmentStatus, isFromUnfurling);
    }
}
