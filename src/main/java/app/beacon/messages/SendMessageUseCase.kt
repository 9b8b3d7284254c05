/*
 * Validates and submits a message draft. sendMessage checks the draft against the contact form
 * config and returns a validation error early. Otherwise it stores the name and email, uploads the
 * attachments, puts the returned ids on the draft and creates the conversation. The stored form
 * and temp files are cleared only when the message is sent. Any failure other than cancellation
 * comes back as a FormState outcome rather than being thrown.
 */
package app.beacon.messages

import app.conversation.usecase.AttachmentException
import app.conversation.usecase.AttachmentUploader
import app.conversation.usecase.CreateConversation
import app.attachment.AttachmentHelper
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import app.model.Attachment
import app.model.MessageDraft
import model.MissingFormFields
import mvi.MessageOutcome
import beacon.ui.state.FormState
import beacon.ui.state.MessageAction
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import kotlin.coroutines.cancellation.CancellationException

internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversation,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentHelper
) {

    @Throws(AttachmentException::class)
    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        return attachmentUploader.upload(attachments)
    }

    suspend fun clearPendingAttachments() {
        datastore.clearForm()
        attachmentHelper.deleteTempFiles()
    }

    suspend fun sendMessage(
        sendMessageAction: MessageAction.SendMessage,
        attachments: List<Attachment>
    ): MessageOutcome {

        val contactFormConfig = datastore.contactFormConfig()

        // Validation runs outside the try block, so a failure while reading the config or
        // validating propagates instead of becoming a FormError.
        val validationResult = validateForm(
            config = contactFormConfig,
            draft = sendMessageAction.formFieldValues
        )

        if (!validationResult.isValid) {
            return FormState.FormValidationError(validationResult.missingFields)
        }

        try {
            // A stored name takes priority over the draft's. With "Ana" stored and "Bob" typed,
            // "Ana" is saved, and the draft name is used only when the stored one is null or
            // empty.
            val fallbackName = datastore.getName()
                .orEmpty()
                .ifEmpty { sendMessageAction.formFieldValues.name }

            // Each save flag is the negation of the matching missing flag, so a field reported
            // missing is never written to the datastore.
            persistFormValues(
                email = sendMessageAction.formFieldValues.email,
                name = fallbackName,
                shouldSaveEmail = !validationResult.missingFields.email,
                shouldSaveName = !validationResult.missingFields.name
            )

            val attachmentsUploadedToken = uploadAttachments(attachments)

            // The ids are written onto the draft inside the same action object that create
            // receives next, so this must happen before create is called.
            with(sendMessageAction.formFieldValues) {
                setAttachmentIds(attachmentsUploadedToken)
            }

            val outcome = createConversation.create(sendMessageAction)
            // Any other outcome leaves the stored form and temp files in place.
            if (outcome is FormState.MessageSent) {
                clearPendingAttachments()
            }

            return outcome
        } catch (e: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation is not turned into a
            // FormError.
            if (e is CancellationException) throw e
            // An upload failure is reported with the name of the attachment that failed.
            return if (e is AttachmentException)
                FormState.AttachmentNameSet(e.attachment.name)
            else
                FormState.FormError(e)
        }
    }

    /**
     * An entry counts as missing only when its field is required and its value equals
     * emptyCustomFieldValue or has blank text. A required field holding "  " is missing, while an
     * optional blank one is not.
     */
    fun findMissingRequiredFields(formFieldValues: Map<CustomField, CustomFieldValue>): List<CustomField> {
        return formFieldValues.filter {
            val isCustomFieldValueEmpty =
                (it.value == emptyCustomFieldValue || it.value.value.isBlank())
            isCustomFieldValueEmpty && it.key.required
        }.map { it.key }
    }

    fun validateForm(
        config: ContactFormConfigApi,
        draft: MessageDraft
    ): FormValidationResult {

        val missingCustomFields = findMissingRequiredFields(draft.customFieldValues)

        // Name is missing only when none is stored, the config shows it and the draft's is blank;
        // email is checked only for a visitor, who is not signed in.
        val missingFields = MissingFormFields(
            name = datastore.getName().isNullOrEmpty() && config.showName && draft.name.isBlank(),
            subject = config.showSubject && draft.subject.isBlank(),
            message = draft.message.isBlank(),
            email = !datastore.isAuthenticated() && !draft.email.isValidEmail(),
            customFields = missingCustomFields
        )

        return FormValidationResult(
            isValid = missingFields.isValid,
            missingFields = missingFields
        )
    }

    fun persistFormValues(
        email: String,
        name: String,
        shouldSaveEmail: Boolean,
        shouldSaveName: Boolean
    ) {
        // Email is saved only for a visitor; a signed-in user's comes with the signature.
        if (!datastore.isAuthenticated()) {
            if (shouldSaveEmail) datastore.saveEmail(email)
            if (shouldSaveName) datastore.saveName(name)
        } else if (shouldSaveName) {
            datastore.saveName(name)
        }
    }

    /**
     * missingFields is returned even when isValid is true, so callers always get the per-field
     * flags.
     */
    data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: MissingFormFields
    )
}
