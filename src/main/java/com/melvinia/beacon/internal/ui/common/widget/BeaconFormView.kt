/*
 * Shows a contact form with name, subject, message and email fields, plus custom fields and
 * attachments, drawn from FormState.FormData snapshots, and reports whether the current input is
 * valid. render is the entry point. It reapplies the form config (field visibility and text
 * watchers), the prefill, the missing-field errors and the attachments, but each only when that
 * part differs from the value cached in the matching current* field. onFinishInflate must run
 * before anything reads the lazily found views. formFieldValues and areFieldsValid read whatever
 * text the widgets hold at call time.
 */
package com.melvinia.beacon.internal.ui.common.widget

import com.melvinia.beacon.internal.core.di.KoinAware
import app.model.Attachment
import beacon.sdk.core.internal.data.attachment.AttachmentFile
import app.model.MessageDraft as FormFieldValues
import model.MissingFormFields as MissingFields
import model.createMissingFormFields
import beacon.ui.state.FormState
import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi as BeaconContactForm
import com.melvinia.beacon.internal.core.model.CustomFieldValue as BeaconCustomFieldValue
import app.attachment.LocalizedStrings as StringResolver
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconFormCustomFieldsView
import app.textinput.hide
import app.textinput.show
import com.melvinia.beacon.internal.domain.model.CustomField as BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.ui.R
import org.koin.core.component.inject

internal class BeaconFormView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr),
    KoinAware {

    /**
     * Each lazy lookup caches its first result, so it must first be read after the layout is
     * inflated in onFinishInflate, or the cached view would be missing.
     */
    private val name by lazy { findViewById<EditText>(R.id.message_name) }
    private val subject by lazy { findViewById<EditText>(R.id.message_subject) }
    private val message by lazy { findViewById<EditText>(R.id.message_message) }
    private val email by lazy { findViewById<EditText>(R.id.message_email) }
    private val nameInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_name_input_layout) }
    private val subjectInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_subject_input_layout) }
    private val messageInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_message_input_layout) }
    private val emailInputLayout by lazy { findViewById<TextInputLayout>(R.id.message_email_input_layout) }

    private val customFields by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields) }

    private val stringResolver: StringResolver by inject()
    private val datastore: BeaconDatastore by inject()

    /**
     * Holds the last rendered attachment map, keyed by the id strings that AttachmentFile.Remove
     * receives, so renderAttachments can work out which entries disappeared.
     */
    private var currentAttachments: Map<String, Attachment> = emptyMap()

    /**
     * Stays null until the first render, so isNameValid and isSubjectValid treat name and subject
     * as valid until a config arrives.
     */
    private var currentFormOptions: BeaconContactForm? = null

    /**
     * Starts at the default value, so a first missingFields equal to that default sets no errors.
     */
    private var currentMissingFields = createMissingFormFields()

    /**
     * Starts at EMPTY_PREFILLED_FORM, so a first prefill equal to it is never written into the
     * fields.
     */
    private var currentPreFilledForm = EMPTY_PREFILLED_FORM

    /**
     * Each watcher is kept so renderFormOptions can detach it before attaching a new one;
     * otherwise a second config change would leave two watchers firing the same callback.
     */
    private var nameWatcher: TextWatcher? = null
    private var subjectWatcher: TextWatcher? = null
    private var messageWatcher: TextWatcher? = null
    private var emailWatcher: TextWatcher? = null

    private val attachments by lazy { findViewById<BeaconAttachmentsView>(R.id.message_attachments) }

    /**
     * The layout is inflated into this view before the touch listener and hints are set, since
     * both steps read the lazy views.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_form, this)
        disableParentTouchWhenLinesHitsMax()
        applyStrings()
    }

    private fun applyStrings() {
        nameInputLayout.hint = stringResolver.nameLabel
        subjectInputLayout.hint = stringResolver.subjectLabel
        messageInputLayout.hint = stringResolver.messageLabel
        emailInputLayout.hint = stringResolver.emailAddressLabel
    }

    /**
     * Returns false at the first failing check and skips the rest. These checks only read text and
     * set no error; errors come from renderMissingFields.
     */
    fun areFieldsValid(): Boolean {
        return isNameValid()
            && isSubjectValid()
            && isMessageValid()
            && isEmailValid()
            && customFields.areCustomFieldsValid()
    }

    /**
     * Sets an error only when email is flagged missing: an empty field gets the generic text, and
     * a malformed address gets emailValidationText. Like the other check methods, it never clears
     * an error.
     */
    private fun checkEmailFieldMissing(isEmailMissing: Boolean, errorMissingField: String) {
        if (isEmailMissing) {
            if (email.text.isEmpty()) {
                emailInputLayout.error = errorMissingField
            } else if (!email.text.toString().isValidEmail()) {
                emailInputLayout.error = stringResolver.emailValidationText
            }
        }
    }

    private fun checkMessageFieldMissing(isMessageMissing: Boolean, errorMissingField: String) {
        if (isMessageMissing && message.text.isEmpty()) {
            messageInputLayout.error = errorMissingField
        }
    }

    private fun checkNameFieldMissing(isNameMissing: Boolean, errorMissingField: String) {
        if (isNameMissing && name.text.isEmpty()) {
            nameInputLayout.error = errorMissingField
        }
    }

    private fun checkSubjectFieldMissing(isSubjectMissing: Boolean, errorMissingField: String) {
        if (isSubjectMissing && subject.text.isEmpty()) {
            subjectInputLayout.error = errorMissingField
        }
    }

    // Once the message outgrows its visible lines, keep the parent from stealing the scroll gesture
    private fun disableParentTouchWhenLinesHitsMax() {
        // With a resource value of 5, for example, a touch on a 6-line message stops the parent
        // from intercepting, so the text scrolls instead of the page. ACTION_UP hands control
        // back. Returning false leaves the EditText to handle the event as usual.
        val linesBeforeScroll = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
        message.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val hasMaxLines = message.lineCount > linesBeforeScroll
                if (hasMaxLines) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }
        })
    }

    /**
     * The arguments go in the order name, email, subject, message, and attachments are passed only
     * as their names.
     */
    fun formFieldValues() = FormFieldValues(
        name.text.toString(),
        email.text.toString(),
        subject.text.toString(),
        message.text.toString(),
        customFields.values(),
        attachments.getAttachments().map { it.name })

    /**
     * An authenticated user always passes this check. Otherwise the text must be a valid address,
     * whether or not the email field is shown.
     */
    private fun isEmailValid() =
        if (datastore.isAuthenticated()) {
            true
        } else {
            email.text.toString().isValidEmail()
        }

    private fun isMessageValid() = message.text.isNotEmpty()

    /**
     * Name is checked only when the config shows it and its layout is visible. setupNameTextField
     * hides the layout when prefill is not allowed but a stored name exists, so that case passes.
     */
    private fun isNameValid() =
        if (currentFormOptions?.showName == true && nameInputLayout.visibility == View.VISIBLE) {
            name.text.isNotEmpty()
        } else {
            true
        }

    private fun isSubjectValid() =
        if (currentFormOptions?.showSubject == true) {
            subject.text.isNotEmpty()
        } else {
            true
        }

    /**
     * For example, with {a, b} shown and {b, c} in the state, a is removed and then b and c are
     * both rendered as Add.
     */
    private fun renderAttachments(state: FormState.FormData, itemClick: (Attachment) -> Unit, deleteClick: (id: String) -> Unit) {
        // Attachments are redrawn only when the map changes: names no longer in it are removed,
        // the others added (a name already shown is bound again).
        if (currentAttachments != state.attachments) {
            (currentAttachments.keys - state.attachments.keys).forEach {
                attachments.render(AttachmentFile.Remove(it), itemClick, deleteClick)
            }
            currentAttachments = state.attachments
            currentAttachments.values.forEach {
                attachments.render(
                    AttachmentFile.Add(it),
                    itemClick,
                    deleteClick
                )
            }
        }
    }

    private fun renderFormOptions(
        currentFormOptions: BeaconContactForm,
        isEmailEnabled: Boolean,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit
    ) {
        // Old watchers come off first so the setText calls in the setup methods below cannot fire
        // callbacks meant for the previous config.
        if (this.currentFormOptions != currentFormOptions) {
            this.currentFormOptions = currentFormOptions
            nameWatcher?.let { name.removeTextChangedListener(it) }
            subjectWatcher?.let { subject.removeTextChangedListener(it) }
            messageWatcher?.let { message.removeTextChangedListener(it) }
            emailWatcher?.let { email.removeTextChangedListener(it) }

            // isEmailEnabled also decides whether the stored name may be prefilled.
            setupEmailEditText(isEmailEnabled, emailDataChanged)

            setupNameTextField(currentFormOptions.showName, isEmailEnabled, datastore.getName().orEmpty(), nameDataChanged)

            setupSubjectField(currentFormOptions.showSubject, subjectDataChanged)

            messageWatcher = FocusBasedTextWatcher(message, messageInputLayout, messageDataChanged).also { message.addTextChangedListener(it) }
        }
    }

    /**
     * Any watchers attached by renderFormOptions see these setText calls as text changes.
     */
    private fun renderPreFill(prefill: PreFilledForm) {
        name.setText(prefill.name)
        subject.setText(prefill.subject)
        message.setText(prefill.message)
        email.setText(prefill.email)
    }

    /**
     * The stored email is set before the watcher is attached, so that prefill never reaches
     * emailDataChanged.
     */
    private fun setupEmailEditText(isEmailEnabled: Boolean, emailDataChanged: () -> Unit) {
        if (isEmailEnabled) {
            emailInputLayout.show()
            email.setText(
                datastore.email()
            )
            emailWatcher = FocusBasedTextWatcher(email, emailInputLayout, emailDataChanged).also { email.addTextChangedListener(it) }
        } else {
            emailInputLayout.hide()
        }
    }

    private fun setupNameTextField(showName: Boolean, isPrefillAllowed: Boolean, prefilledName: String, nameDataChanged: () -> Unit) {
        fun showNameField() {
            nameInputLayout.show()
            nameWatcher = FocusBasedTextWatcher(
                name,
                nameInputLayout, nameDataChanged
            ).also { name.addTextChangedListener(it) }
        }

        // Cases: shown with prefill allowed gets the stored name and is displayed; shown with
        // prefill not allowed is displayed only if no name is stored; anything else hides the
        // field.
        if (showName && isPrefillAllowed) {
            name.setText(prefilledName)
            showNameField()
        } else if (showName && prefilledName.isEmpty()) {
            showNameField()
        } else {
            nameInputLayout.hide()
        }
    }

    private fun setupSubjectField(showSubject: Boolean, subjectDataChanged: () -> Unit) {
        if (showSubject) {
            subjectInputLayout.show()
            subjectWatcher = FocusBasedTextWatcher(
                subject,
                subjectInputLayout, subjectDataChanged
            ).also { subject.addTextChangedListener(it) }
        } else {
            subjectInputLayout.hide()
        }
    }

    /**
     * Form options are applied first so that watchers exist and the datastore values are in place
     * before the prefill overwrites them. Missing-field checks run after the prefill so they read
     * the updated text.
     */
    fun render(
        state: FormState.FormData,
        itemClick: (Attachment) -> Unit,
        deleteClick: (id: String) -> Unit,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit,
        customFieldsDataChanged: (field: BeaconCustomField, value: BeaconCustomFieldValue) -> Unit,
        isEmailEnabled: Boolean
    ) {
        renderFormOptions(
            state.contactFormConfigApi,
            isEmailEnabled,
            nameDataChanged,
            subjectDataChanged,
            messageDataChanged,
            emailDataChanged
        )

        // Prefill is written only when it changes, so typing in the fields is not overwritten by
        // later renders that carry the same prefill.
        if (currentPreFilledForm != state.prefill) {
            renderPreFill(state.prefill)
            currentPreFilledForm = state.prefill
        }

        customFields.render(state, customFieldsDataChanged)

        renderMissingFields(state.missingFields)

        renderAttachments(state, itemClick, deleteClick)
    }

    /**
     * The error text is looked up once and shared by all four checks. Fields not flagged in the
     * new set keep whatever error they already show.
     */
    fun renderMissingFields(missingFields: MissingFields) {
        if (currentMissingFields != missingFields) {
            currentMissingFields = missingFields
            val error = stringResolver.missingFieldError()
            checkNameFieldMissing(missingFields.name, error)
            checkSubjectFieldMissing(missingFields.subject, error)
            checkMessageFieldMissing(missingFields.message, error)
            checkEmailFieldMissing(missingFields.email, error)
        }
    }
}
