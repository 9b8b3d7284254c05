package app.conversation.usecase;

import app.model.Attachment;

import cc.Intrinsics;

/**
 * This extends Throwable directly, so a catch of Exception does not catch it.
 */
public final class AttachmentException extends Throwable {
    public final Attachment attachment;

    public AttachmentException(Attachment attachment) {
        Intrinsics.e(attachment, "attachment");
        this.attachment = attachment;
    }

    public final Attachment getAttachment() {
        return this.attachment;
    }
}
