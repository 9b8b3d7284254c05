/*
 * Holds the state of a message form and answers user actions for a contact screen that sends a
 * message with up to three attachments. reduce routes each action either to a one-off view event
 * or to a change of the cached form, which is then pushed out as the new view state. The form is
 * loaded once, kept in the lateinit field and re-emitted on later loads; every validation,
 * attachment and send path reads it, so a load has to succeed before those actions arrive. Slow
 * work such as loading, sending and copying files runs on the IO context, and its results are
 * applied on the UI context.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.net.Uri
import appstate.AppAction
import app.attachment.AttachmentHelper
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber
import beacon.ui.state.AttachmentEvent
import beacon.ui.state.FormState
import beacon.ui.state.MessageAction
import app.model.Attachment
import model.MissingFormFields
import mvi.Action
import mvi.MessageOutcome
import mvi.Result
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.beacon.messages.LoadMessageFormUseCase
import app.beacon.messages.PreFilledFormSaver
import app.beacon.messages.SendMessageUseCase
import com.melvinia.beacon.internal.core.extensions.isValidEmail

/**
 * Both coroutine contexts can be passed in, so the UI and IO work can run on other dispatchers
 * than Main and IO.
 */
internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: LoadMessageFormUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val saveDraftMessageFormUseCase: PreFilledFormSaver,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /***
     * SendMessageReducer is a separate instance, running on a different scope and therefore, has it's own error handler
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.e(throwable, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $throwable")
        // An exception that no local catch handles, such as one thrown while sending, replaces the
        // view state with an error outcome.
        updateViewState(MessageOutcome.Error(throwable))
    }

    /**
     * Every launch in this class goes through this scope, so any uncaught exception reaches the
     * handler above.
     */
    private val scope = GlobalScope + exceptionHandler
    /**
     * Set by loadForm and then replaced by copies on each change; reading it before the first
     * successful load throws UninitializedPropertyAccessException.
     */
    private lateinit var form: FormState.FormData

    override fun reduce(
        action: Action,
        previousState: MessageOutcome
    ) {
        // Actions that match no branch reset the view state to None.
        when (action) {
            // View Based events - Don't affect the View State
            is MessageAction.Dismiss -> {
                postViewEvent(Result.Dismissed)
            }
            is MessageAction.AttachmentSelected -> handleSelectedAttachment(action.fileUri)
            is MessageAction.Open -> onOpenAttachments()
            is MessageAction.DeleteAttachment -> removeAttachment(action.fileName)

            // Load from Datastore into a local Form Data object
            is MessageAction.Load, is MessageAction.Retry -> loadForm()

            // Built in form validation - Updates the View State
            is MessageAction.SendMessage -> sendMessage(action)
            is MessageAction.ValidateName -> updateNameError(action.name)
            is MessageAction.ValidateSubject -> updateSubjectError(action.subject)
            is MessageAction.ValidateMessage -> updateMessageError(action.message)
            is MessageAction.ValidateEmail -> updateEmailError(action.email)
            is MessageAction.ValidateCustomField -> updateCustomField(action.field, action.value)
            is MessageAction.SaveForm -> saveForm(action)

            // View oriented events
            is MessageAction.Expand -> onUploadStateChanged()
            is AppAction.EmailChanged -> onEmailChanged(action.email)

            // Default Fallbacks
            else -> updateViewState(MessageOutcome.None)
        }
    }

    private fun handleSelectedAttachment(fileUri: Uri) {
        // The file is checked and copied on the IO context, and only the resulting attachment is
        // handed to the UI context to change the form.
        scope.launch(ioContext) {
            try {
                val attachment = attachmentHelper.validateAndMakeLocalCopy(fileUri)
                withContext(uiContext) { addAttachment(attachment) }
            } catch (ex: AttachmentUploadException) {
                // Only AttachmentUploadException becomes an attachment error event; other
                // exceptions fall through to the scope's handler.
                postViewEvent(AttachmentEvent.AttachmentErrorEvent(ex))
            }
        }
    }

    private fun loadForm() {
        // Once a form has loaded, Load and Retry re-emit the cached form and do not fetch again.
        // After a failed load the field stays unset, so a Retry fetches again.
        if (this::form.isInitialized) {
            updateViewState(form)
        } else {
            scope.launch(uiContext) {
                try {
                    updateViewState(MessageOutcome.Loading)
                    form = withContext(ioContext) {
                        loadMessageFormUseCase.loadMessageForm()
                    }
                    updateViewState(form)
                } catch (throwable: Throwable) {
                    updateViewState(FormState.GeneralError(throwable))
                }
            }
        }
    }

    /**
     * The current attachments are sent together with the action's values, which requires a loaded
     * form.
     */
    private fun sendMessage(action: MessageAction.SendMessage) {
        scope.launch(uiContext) {
            updateViewState(MessageOutcome.Loading)

            val messageUpdate = withContext(ioContext) {
                sendMessageUseCase.sendMessage(action, attachments = form.attachments.values.toList())
            }

            // If form validation error, the errors can be updated directly on the form
            if (messageUpdate is FormState.FormValidationError) {
                updateMissingFields(messageUpdate.missingFields)
            } else {
                updateViewState(messageUpdate)
            }
        }
    }

    private fun onOpenAttachments() {
        // Tells the view whether to open the attachment picker or to cancel because the limit is
        // reached.
        postViewEvent(
            if (isAttachmentLimitReached()) {
                AttachmentEvent.AttachmentUploadCancelled.INSTANCE
            } else {
                AttachmentEvent.AttachmentUploadStarted.INSTANCE
            }
        )
    }

    private fun onUploadStateChanged() {
        postViewEvent(
            if (datastore.shouldResetAttachmentUpload()) {
                AttachmentEvent.AttachmentUploadReset.INSTANCE
            } else {
                AttachmentEvent.AttachmentUploadFinished.INSTANCE
            }
        )
    }

    private fun onEmailChanged(email: String) {
        // An invalid address is not saved, and the email already stored is kept.
        if (email.isValidEmail()) {
            datastore.saveEmail(email)
        }
    }

    // At most three attachments per message
    private fun isAttachmentLimitReached(): Boolean {
        // This limit is enforced only when the picker is opened, and addAttachment does not check
        // it. With three attachments stored, onOpenAttachments posts AttachmentUploadCancelled.
        return form.attachments.size == 3
    }

    private fun addAttachment(attachment: Attachment) {
        // Attachments are keyed by name, so adding a file with a name already in the map replaces
        // that entry and the count does not grow.
        val updatedAttachments = form.attachments
            .toMutableMap()
            .apply { put(attachment.name, attachment) }
        form = form.copy(attachments = updatedAttachments)

        updateViewState(form)
    }

    private fun removeAttachment(filename: String) {
        // Removing a name that is not in the map changes nothing, but the form is still emitted
        // again.
        val updatedAttachments =
            form.attachments.toMutableMap().apply { remove(filename) }
        form = form.copy(attachments = updatedAttachments)

        updateViewState(form)
    }

    private fun updateMissingFields(missingFields: MissingFormFields) {
        form = form.copy(missingFields = missingFields, formValid = missingFields.isValid)
        updateViewState(form)
    }

    private fun updateFormState(formIsValid: Boolean, missingFields: MissingFormFields) {
        form = form.copy(missingFields = missingFields, formValid = formIsValid)
        updateViewState(form)
    }

    private fun updateNameError(name: String) {
        // The name counts as missing only if the config shows the name field. For example, "  " is
        // missing when showName is true and accepted when it is false.
        val nameMissing = form.contactFormConfigApi.showName && name.isBlank()
        val missingFields = form.missingFields.copy(name = nameMissing)
        updateFormState(formIsValid = missingFields.isValid, missingFields)
    }

    private fun updateMessageError(message: String) {
        val messageMissing = message.isBlank()
        val missingFields = form.missingFields.copy(message = messageMissing)
        updateFormState(formIsValid = missingFields.isValid, missingFields)
    }

    private fun updateEmailError(email: String) {
        // The email is missing only when no email is stored and the typed one is invalid. Once an
        // email is saved, any input passes.
        val emailMissing = !datastore.hasEmail() && !email.isValidEmail()
        val missingFields = form.missingFields.copy(email = emailMissing)
        updateFormState(formIsValid = missingFields.isValid, missingFields)
    }

    private fun updateSubjectError(subject: String) {
        val subjectMissing = form.contactFormConfigApi.showSubject && subject.isBlank()
        val missingFields = form.missingFields.copy(subject = subjectMissing)
        updateFormState(formIsValid = missingFields.isValid, missingFields)
    }

    /**
     * Keeps at most one entry per field id in the missing custom fields. A satisfied field is
     * removed if listed, and an unsatisfied field is added if not yet listed. For example, a
     * required field set to "" is added, and setting it to "x" later removes it again. When
     * neither branch changes the list, the current missing fields are used again.
     */
    private fun updateCustomField(field: CustomField, value: CustomFieldValue) {
        setCustomFieldValue(field, value)
        val missingFields = if (isFieldSatisfied(field, value)) {
            val completedField = form.missingFields.customFields.firstOrNull { it.id == field.id }
            if (completedField != null) {
                form.missingFields.copy(customFields = form.missingFields.customFields.toMutableList().apply { remove(completedField) })
            } else {
                null
            }
        } else {
            val incompletedField = form.missingFields.customFields.firstOrNull { it.id == field.id }
            if (incompletedField == null) {
                form.missingFields.copy(customFields = form.missingFields.customFields.toMutableList().apply { add(field) })
            } else {
                null
            }
        }

        (missingFields ?: form.missingFields).let { updateFormState(formIsValid = it.isValid, it) }
    }

    // Helper Methods
    private fun setCustomFieldValue(field: CustomField, value: CustomFieldValue) {
        // This writes into the form's map in place, not into a copy, so the value is kept across
        // later copies of the form.
        form.customFieldValues[field.id] = value.value
    }

    private fun isFieldSatisfied(field: CustomField, value: CustomFieldValue): Boolean {
        // A field is satisfied by any non-empty value. An empty value still satisfies it when the
        // field is optional.
        return if (value != emptyCustomFieldValue && value.value.isNotEmpty()) {
            true
        } else {
            !field.required
        }
    }

    private fun saveForm(action: MessageAction.SaveForm) {
        // Once the view shows the sent message, the field values are no longer saved as a draft.
        if (currentViewState() !is FormState.MessageSent) {
            saveDraftMessageFormUseCase.saveFormValues(action.formFieldValues)
        }
    }
}

/** The form with some of its parts replaced, as the reducer updates it. */
private fun FormState.FormData.copy(
    attachments: Map<String, Attachment> = this.attachments,
    missingFields: MissingFormFields = this.missingFields,
    formValid: Boolean = this.formValid,
) = copy(agents, customFields, contactFormConfigApi, attachments, missingFields, formValid, prefill, customFieldValues, visitor)
