/*
 * Defines the events an attachment flow emits as ViewEvent values: one event that carries an
 * AttachmentError, and four field-less singletons for upload started, finished, cancelled and
 * reset. Only the error event has value equality; the singletons are told apart by class and
 * instance.
 */
package beacon.ui.state;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.ui.model.AttachmentError;

import mvi.ViewEvent;

public abstract class AttachmentEvent implements ViewEvent {
  public static final class AttachmentErrorEvent extends AttachmentEvent {
    public final AttachmentError exception;

    public AttachmentErrorEvent(AttachmentError exception) {
      // Rejects a null error by throwing before the field is set, so exception is never null once
      // constructed.
      Intrinsics.checkNotNullParameter(exception, "exception");
      this.exception = exception;
    }

    public final AttachmentError getException() {
      return this.exception;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof AttachmentErrorEvent) {
          if (Intrinsics.areEqual(this.exception, ((AttachmentErrorEvent)other).exception))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      // The hash is the error's own hash, so two events holding equal errors hash alike, which
      // keeps hashCode consistent with equals above.
      AttachmentError attachmentUploadException = this.exception;
      int i = 0;
      if (attachmentUploadException != null)
        i = attachmentUploadException.hashCode();
      return i;
    }

    public String toString() {
      return "AttachmentErrorEvent(exception=" + this.exception + ")";
    }
  }

  public static final class AttachmentUploadCancelled extends AttachmentEvent {
    /**
     * There is no equals override, so comparisons rely on identity; emit INSTANCE rather than a
     * new object.
     */
    public static final AttachmentUploadCancelled INSTANCE = new AttachmentUploadCancelled();
  }

  public static final class AttachmentUploadFinished extends AttachmentEvent {
    public static final AttachmentUploadFinished INSTANCE = new AttachmentUploadFinished();
  }

  public static final class AttachmentUploadReset extends AttachmentEvent {
    public static final AttachmentUploadReset INSTANCE = new AttachmentUploadReset();
  }

  public static final class AttachmentUploadStarted extends AttachmentEvent {
    public static final AttachmentUploadStarted INSTANCE = new AttachmentUploadStarted();
  }
}
