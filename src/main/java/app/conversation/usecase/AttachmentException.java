/*
 * Carries a non-null Attachment as a Throwable; since it extends Throwable directly, a catch of
 * Exception does not catch it.
 */
package app.conversation.usecase;

import app.model.Attachment;

import kotlin.jvm.internal.Intrinsics;

public final class AttachmentException extends Throwable {
    public final Attachment attachment;

    public AttachmentException(Attachment attachment) {
        Intrinsics.checkNotNullParameter(attachment, "attachment");
        this.attachment = attachment;
    }

    public final Attachment getAttachment() {
        return this.attachment;
    }
}
