/*
 * Models the results the message form produces, as MessageOutcome values: a full FormData snapshot
 * (agents, custom fields, config, attachments, missing fields, validity, prefill, custom field
 * values, visitor flag), a chosen attachment name, a validation failure, a sent confirmation and
 * two error wrappers. FormError and GeneralError extend MessageOutcome.Error rather than
 * FormState, so code that matches on FormState subtypes does not see them. FormData's fields are
 * final, so a change means building a new instance through copy or copyWithDefaults.
 */
package beacon.ui.state;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi;
import com.melvinia.beacon.internal.domain.model.CustomField;
import com.melvinia.beacon.model.PreFilledForm;

import app.model.Attachment;
import model.AgentList;
import model.MissingFormFields;

import mvi.MessageOutcome;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FormState implements MessageOutcome {
  /**
   * No equals or hashCode override, so two AttachmentNameSet objects with the same file name are
   * not equal.
   */
  public static final class AttachmentNameSet extends FormState {
    public final String attachmentFileName;

    public AttachmentNameSet(String attachmentFileName) {
      Intrinsics.checkNotNullParameter(attachmentFileName, "attachmentFileName");
      this.attachmentFileName = attachmentFileName;
    }

    public final String getAttachmentFileName() {
      return this.attachmentFileName;
    }
  }

  public static final class FormData extends FormState {
    public final AgentList agents;

    public final Map<String, Attachment> attachments;

    public final ContactFormConfigApi contactFormConfigApi;

    public final Map<Integer, String> customFieldValues;

    public final List<CustomField> customFields;

    /**
     * Stored as given; nothing in this class derives it from missingFields, so callers keep the
     * two consistent.
     */
    public final boolean formValid;

    public final MissingFormFields missingFields;

    public final PreFilledForm prefill;

    public final boolean visitor;

    /**
     * This is the only constructor that assigns fields; the mask constructor and copy both route
     * through it, so the seven null checks here run for every FormData.
     */
    public FormData(AgentList agents, List<CustomField> customFields, ContactFormConfigApi contactFormConfigApi, Map<String, Attachment> attachments, MissingFormFields missingFields, boolean formValid, PreFilledForm prefill, Map<Integer, String> customFieldValues, boolean visitor) {
      Intrinsics.checkNotNullParameter(agents, "agents");
      Intrinsics.checkNotNullParameter(customFields, "customFields");
      Intrinsics.checkNotNullParameter(contactFormConfigApi, "contactFormConfigApi");
      Intrinsics.checkNotNullParameter(attachments, "attachments");
      Intrinsics.checkNotNullParameter(missingFields, "missingFields");
      Intrinsics.checkNotNullParameter(prefill, "prefill");
      Intrinsics.checkNotNullParameter(customFieldValues, "customFieldValues");
      // Collections are stored by reference, not copied, so later changes to the caller's maps or
      // list show through this FormData and alter its equals and hashCode.
      this.agents = agents;
      this.customFields = customFields;
      this.contactFormConfigApi = contactFormConfigApi;
      this.attachments = attachments;
      this.missingFields = missingFields;
      this.formValid = formValid;
      this.prefill = prefill;
      this.customFieldValues = customFieldValues;
      this.visitor = visitor;
    }

    // Bit 0x80 of mask replaces customFieldValues with a new empty map.
    public FormData(AgentList agents, List customFields, ContactFormConfigApi contactFormConfigApi, Map attachments, MissingFormFields missingFields, boolean formValid, PreFilledForm prefill, Map customFieldValues, boolean visitor, int mask, DefaultConstructorMarker marker) {
      // Every other mask bit and the marker are ignored: mask 0x81 behaves like 0x80, and with bit
      // 0x80 clear the passed map is kept and must be non-null.
      this(agents, customFields, contactFormConfigApi, attachments, missingFields, formValid, prefill, (mask & 0x80) != 0 ? new LinkedHashMap() : customFieldValues, visitor);
    }

    // Each bit set in mask takes the matching value from formData instead of the argument.
    public static FormData copyWithDefaults(FormData formData, AgentList agents, List customFields, ContactFormConfigApi contactFormConfigApi, Map attachments, MissingFormFields missingFields, boolean formValid, PreFilledForm prefill, Map customFieldValues, boolean visitor, int mask, Object marker) {
      // Example: mask 0x1DF sets every bit except 0x20, so only formValid comes from the argument
      // and all other values come from formData.
      if ((mask & 0x1) != 0) {
        agents = formData.agents;
      } 
      if ((mask & 0x2) != 0) {
        customFields = formData.customFields;
      } 
      if ((mask & 0x4) != 0) {
        contactFormConfigApi = formData.contactFormConfigApi;
      } 
      if ((mask & 0x8) != 0) {
        attachments = formData.attachments;
      } 
      if ((mask & 0x10) != 0) {
        missingFields = formData.missingFields;
      } 
      if ((mask & 0x20) != 0) {
        formValid = formData.formValid;
      } 
      if ((mask & 0x40) != 0) {
        prefill = formData.prefill;
      } 
      if ((mask & 0x80) != 0) {
        customFieldValues = formData.customFieldValues;
      } 
      if ((mask & 0x100) != 0) {
        visitor = formData.visitor;
      } 
      // Delegates to copy, so the null checks apply to the values after substitution; marker is
      // never read.
      return formData.copy(agents, customFields, contactFormConfigApi, attachments, missingFields, formValid, prefill, customFieldValues, visitor);
    }

    public final AgentList getAgents() {
      return this.agents;
    }

    /**
     * Re-checks each reference argument for null, then builds a new FormData; the receiver's own
     * fields are not read, so every value must be supplied.
     */
    public final FormData copy(AgentList agents, List<CustomField> customFields, ContactFormConfigApi contactFormConfigApi, Map<String, Attachment> attachments, MissingFormFields missingFields, boolean formValid, PreFilledForm prefill, Map<Integer, String> customFieldValues, boolean visitor) {
      Intrinsics.checkNotNullParameter(agents, "agents");
      Intrinsics.checkNotNullParameter(customFields, "customFields");
      Intrinsics.checkNotNullParameter(contactFormConfigApi, "contactFormConfigApi");
      Intrinsics.checkNotNullParameter(attachments, "attachments");
      Intrinsics.checkNotNullParameter(missingFields, "missingFields");
      Intrinsics.checkNotNullParameter(prefill, "prefill");
      Intrinsics.checkNotNullParameter(customFieldValues, "customFieldValues");
      return new FormData(agents, customFields, contactFormConfigApi, attachments, missingFields, formValid, prefill, customFieldValues, visitor);
    }

    public final Map<String, Attachment> getAttachments() {
      return this.attachments;
    }

    public final ContactFormConfigApi getContactFormConfigApi() {
      return this.contactFormConfigApi;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof FormData) {
          FormData formData = (FormData)other;
          // All nine fields must match; the two booleans are compared with ==, the rest through
          // areEqual, which treats two nulls as equal.
          if (Intrinsics.areEqual(this.agents, formData.agents) && Intrinsics.areEqual(this.customFields, formData.customFields) && Intrinsics.areEqual(this.contactFormConfigApi, formData.contactFormConfigApi) && Intrinsics.areEqual(this.attachments, formData.attachments) && Intrinsics.areEqual(this.missingFields, formData.missingFields) && this.formValid == formData.formValid && Intrinsics.areEqual(this.prefill, formData.prefill) && Intrinsics.areEqual(this.customFieldValues, formData.customFieldValues) && this.visitor == formData.visitor)
            return true;
        }
        return false;
      }
      return true;
    }

    public final Map<Integer, String> getCustomFieldValues() {
      return this.customFieldValues;
    }

    public final List<CustomField> getCustomFields() {
      return this.customFields;
    }

    public final MissingFormFields getMissingFields() {
      return this.missingFields;
    }

    public int hashCode() {
      AgentList agentList = this.agents;
      // A 31-multiplier chain in field order, with booleans counting 1 or 0 and int overflow
      // wrapping silently. Example: if every object field hashes to 0, formValid is true and
      // visitor false, the total stays 0 until formValid gives 31, then 961, then 29791, and
      // visitor adds 0 for 29791.
      int result = (agentList != null ? agentList.hashCode() : 0) * 31;
      List<CustomField> list = this.customFields;
      result = (result + (list != null ? list.hashCode() : 0)) * 31;
      ContactFormConfigApi contactFormConfigApi = this.contactFormConfigApi;
      result = (result + (contactFormConfigApi != null ? contactFormConfigApi.hashCode() : 0)) * 31;
      Map<String, Attachment> map = this.attachments;
      result = (result + (map != null ? map.hashCode() : 0)) * 31;
      MissingFormFields missingFormFields = this.missingFields;
      result = (result + (missingFormFields != null ? missingFormFields.hashCode() : 0)) * 31;
      result = (result + (this.formValid ? 1 : 0)) * 31;
      PreFilledForm preFilledForm = this.prefill;
      result = (result + (preFilledForm != null ? preFilledForm.hashCode() : 0)) * 31;
      Map<Integer, String> map1 = this.customFieldValues;
      result = (result + (map1 != null ? map1.hashCode() : 0)) * 31;
      return result + (this.visitor ? 1 : 0);
    }

    public final PreFilledForm getPrefill() {
      return this.prefill;
    }

    public final boolean isVisitor() {
      return this.visitor;
    }

    public String toString() {
      // The label reads Form and isVisitor rather than the class and field names, so logs show
      // Form(...) for a FormData.
      return "Form(agents=" + this.agents + ", customFields=" + this.customFields + ", contactFormConfigApi=" + this.contactFormConfigApi + ", attachments=" + this.attachments + ", missingFields=" + this.missingFields + ", formValid=" + this.formValid + ", prefill=" + this.prefill + ", customFieldValues=" + this.customFieldValues + ", isVisitor=" + this.visitor + ")";
    }
  }

  public static final class FormError extends MessageOutcome.Error {
    public FormError(Throwable error) {
      // Java requires super first, so MessageOutcome.Error receives the throwable before this null
      // check runs.
      super(error);
      Intrinsics.checkNotNullParameter(error, "error");
    }
  }

  /**
   * Carries only the missing fields, whereas FormData holds them alongside formValid and the rest
   * of the form.
   */
  public static final class FormValidationError extends FormState {
    public final MissingFormFields missingFields;

    public FormValidationError(MissingFormFields missingFields) {
      Intrinsics.checkNotNullParameter(missingFields, "missingFields");
      this.missingFields = missingFields;
    }

    public final MissingFormFields getMissingFields() {
      return this.missingFields;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof FormValidationError) {
          if (Intrinsics.areEqual(this.missingFields, ((FormValidationError)other).missingFields))
            return true;
        }
        return false;
      }
      return true;
    }

    /**
     * The hash is the missingFields hash, consistent with equals comparing only that field.
     */
    public int hashCode() {
      MissingFormFields missingFormFields = this.missingFields;
      int i = 0;
      if (missingFormFields != null)
        i = missingFormFields.hashCode();
      return i;
    }

    public String toString() {
      return "FormValidationError(missingFields=" + this.missingFields + ")";
    }
  }

  public static final class GeneralError extends MessageOutcome.Error {
    public GeneralError(Throwable error) {
      // Same ordering as FormError: the superclass gets the throwable before the null check.
      super(error);
      Intrinsics.checkNotNullParameter(error, "error");
    }
  }

  public static final class MessageSent extends FormState {
    public final boolean showPreviousMessages;

    public MessageSent(boolean showPreviousMessages) {
      this.showPreviousMessages = showPreviousMessages;
    }

    public final boolean getShowPreviousMessages() {
      return this.showPreviousMessages;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof MessageSent) {
          if (this.showPreviousMessages == ((MessageSent)other).showPreviousMessages)
            return true;
        }
        return false;
      }
      return true;
    }

    public int hashCode() {
      // Yields 1 when showPreviousMessages is true and 0 otherwise, so MessageSent has only two
      // possible hashes.
      boolean bool = this.showPreviousMessages;
      int i = bool ? 1 : 0;
      return i;
    }

    public String toString() {
      return "MessageSent(showPreviousMessages=" + this.showPreviousMessages + ")";
    }
  }
}
