/*
 * Defines the actions the send-message screen dispatches as Action values. Actions that carry data
 * (a picked file Uri, a file name to delete, a MessageDraft to save or send, and single values to
 * validate for name, email, subject, message or one custom field) reject null in their
 * constructors and have value-based equals, hashCode and toString. Load, Dismiss, Expand, Open and
 * Retry carry nothing, expose a shared INSTANCE and are compared by identity only.
 */
package beacon.ui.state;

import android.net.Uri;

import app.model.MessageDraft;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.core.model.CustomFieldValue;
import com.melvinia.beacon.internal.domain.model.CustomField;

import mvi.Action;

public abstract class MessageAction implements Action {
  public static final class AttachmentSelected extends MessageAction {
    public final Uri fileUri;

    public AttachmentSelected(Uri fileUri) {
      // Rejects null before assignment, so the null branch in hashCode below is not reached for a
      // constructed object.
      Intrinsics.checkNotNullParameter(fileUri, "fileUri");
      this.fileUri = fileUri;
    }

    public final Uri getFileUri() {
      return this.fileUri;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof AttachmentSelected) {
          // Delegates to Uri equality, so two selections of the same Uri built separately compare
          // equal.
          if (Intrinsics.areEqual(this.fileUri, ((AttachmentSelected)other).fileUri))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      Uri uri = this.fileUri;
      int i = 0;
      if (uri != null)
        i = uri.hashCode();
      return i;
    }

    public String toString() {
      return "AttachmentSelected(fileUri=" + this.fileUri + ")";
    }
  }

  /**
   * Has no fields and no equals override, so a newly constructed Load never equals INSTANCE.
   * Always dispatch INSTANCE.
   */
  public static final class Load extends MessageAction {
    public static final Load INSTANCE = new Load();
  }

  /**
   * Same identity-only equality as Load; Expand, Open and Retry below behave the same way.
   */
  public static final class Dismiss extends MessageAction {
    public static final Dismiss INSTANCE = new Dismiss();
  }

  public static final class Expand extends MessageAction {
    public static final Expand INSTANCE = new Expand();
  }

  public static final class DeleteAttachment extends MessageAction {
    public final String fileName;

    public DeleteAttachment(String fileName) {
      // Matching uses String.equals, so the file name must match exactly, including case.
      Intrinsics.checkNotNullParameter(fileName, "fileName");
      this.fileName = fileName;
    }

    public final String getFileName() {
      return this.fileName;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof DeleteAttachment) {
          if (Intrinsics.areEqual(this.fileName, ((DeleteAttachment)other).fileName))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      String str = this.fileName;
      int i = 0;
      if (str != null)
        i = str.hashCode();
      return i;
    }

    public String toString() {
      return "DeleteAttachment(fileName=" + this.fileName + ")";
    }
  }

  public static final class Open extends MessageAction {
    public static final Open INSTANCE = new Open();
  }

  public static final class Retry extends MessageAction {
    public static final Retry INSTANCE = new Retry();
  }

  public static final class SaveForm extends MessageAction {
    public final MessageDraft formFieldValues;

    public SaveForm(MessageDraft formFieldValues) {
      Intrinsics.checkNotNullParameter(formFieldValues, "formFieldValues");
      this.formFieldValues = formFieldValues;
    }

    public final MessageDraft getFormFieldValues() {
      return this.formFieldValues;
    }

    public boolean equals(Object other) {
      if (this != other) {
        // SaveForm and SendMessage have the same shape, but each equals checks its own class, so a
        // SaveForm never equals a SendMessage holding the same draft.
        if (other instanceof SaveForm) {
          if (Intrinsics.areEqual(this.formFieldValues, ((SaveForm)other).formFieldValues))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      MessageDraft messageDraft = this.formFieldValues;
      int i = 0;
      if (messageDraft != null)
        i = messageDraft.hashCode();
      return i;
    }

    public String toString() {
      return "SaveForm(formFieldValues=" + this.formFieldValues + ")";
    }
  }

  /**
   * Holds the draft to send; its hash is the draft's hash, consistent with equals.
   */
  public static final class SendMessage extends MessageAction {
    public final MessageDraft formFieldValues;

    public SendMessage(MessageDraft formFieldValues) {
      Intrinsics.checkNotNullParameter(formFieldValues, "formFieldValues");
      this.formFieldValues = formFieldValues;
    }

    public final MessageDraft getFormFieldValues() {
      return this.formFieldValues;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof SendMessage) {
          if (Intrinsics.areEqual(this.formFieldValues, ((SendMessage)other).formFieldValues))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      MessageDraft messageDraft = this.formFieldValues;
      int i = 0;
      if (messageDraft != null)
        i = messageDraft.hashCode();
      return i;
    }

    public String toString() {
      return "SendMessage(formFieldValues=" + this.formFieldValues + ")";
    }
  }

  public static final class ValidateCustomField extends MessageAction {
    public final CustomField field;

    public final CustomFieldValue value;

    public ValidateCustomField(CustomField field, CustomFieldValue value) {
      // Field is checked first, so if both are null the error names field; nothing is assigned
      // until both checks pass.
      Intrinsics.checkNotNullParameter(field, "field");
      Intrinsics.checkNotNullParameter(value, "value");
      this.field = field;
      this.value = value;
    }

    public final CustomField getField() {
      return this.field;
    }

    public final CustomFieldValue getValue() {
      return this.value;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof ValidateCustomField) {
          // Both field and value must be equal; the same field with a different value is a
          // different action.
          if (Intrinsics.areEqual(this.field, ((ValidateCustomField)other).field) && Intrinsics.areEqual(this.value, ((ValidateCustomField)other).value))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      CustomField customField = this.field;
      int i = 0;
      int j = 0;
      if (customField != null)
        j = customField.hashCode();
      CustomFieldValue customFieldValue = this.value;
      if (customFieldValue != null)
        i = customFieldValue.hashCode();
      // Combines the hashes as field * 31 + value, wrapping on int overflow; for example a field
      // hash of 2 and a value hash of 5 give 67.
      return j * 31 + i;
    }

    public String toString() {
      return "ValidateCustomField(field=" + this.field + ", value=" + this.value + ")";
    }
  }

  public static final class ValidateEmail extends MessageAction {
    public final String email;

    public ValidateEmail(String email) {
      // Only null is rejected; an empty or malformed email is accepted by this class.
      Intrinsics.checkNotNullParameter(email, "email");
      this.email = email;
    }

    public final String getEmail() {
      return this.email;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof ValidateEmail) {
          if (Intrinsics.areEqual(this.email, ((ValidateEmail)other).email))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      String str = this.email;
      int i = 0;
      if (str != null)
        i = str.hashCode();
      return i;
    }

    public String toString() {
      // toString includes the raw email text, so logging this action writes the address.
      return "ValidateEmail(email=" + this.email + ")";
    }
  }

  public static final class ValidateMessage extends MessageAction {
    public final String message;

    public ValidateMessage(String message) {
      // Only null is rejected; an empty message passes.
      Intrinsics.checkNotNullParameter(message, "message");
      this.message = message;
    }

    public final String getMessage() {
      return this.message;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof ValidateMessage) {
          if (Intrinsics.areEqual(this.message, ((ValidateMessage)other).message))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      String str = this.message;
      int i = 0;
      if (str != null)
        i = str.hashCode();
      return i;
    }

    public String toString() {
      // toString embeds the full message text.
      return "ValidateMessage(message=" + this.message + ")";
    }
  }

  public static final class ValidateName extends MessageAction {
    public final String name;

    public ValidateName(String name) {
      // Only null is rejected; a blank name passes.
      Intrinsics.checkNotNullParameter(name, "name");
      this.name = name;
    }

    public final String getName() {
      return this.name;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof ValidateName) {
          if (Intrinsics.areEqual(this.name, ((ValidateName)other).name))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      String str = this.name;
      int i = 0;
      if (str != null)
        i = str.hashCode();
      return i;
    }

    public String toString() {
      return "ValidateName(name=" + this.name + ")";
    }
  }

  public static final class ValidateSubject extends MessageAction {
    public final String subject;

    public ValidateSubject(String subject) {
      // Only null is rejected; a blank subject passes.
      Intrinsics.checkNotNullParameter(subject, "subject");
      this.subject = subject;
    }

    public final String getSubject() {
      return this.subject;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof ValidateSubject) {
          if (Intrinsics.areEqual(this.subject, ((ValidateSubject)other).subject))
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      String str = this.subject;
      int i = 0;
      if (str != null)
        i = str.hashCode();
      return i;
    }

    public String toString() {
      return "ValidateSubject(subject=" + this.subject + ")";
    }
  }
}
