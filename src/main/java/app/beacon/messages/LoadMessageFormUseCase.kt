/*
 * Builds the initial contact-form state by fetching agents, choosing a prefilled form, turning its
 * attachments into attachment objects, and fetching custom fields, then adding the form config and
 * sign-in status. loadMessageForm runs these steps and the other methods are its parts. The
 * prefilled form has to be resolved first, because both the attachment map and the custom-field
 * hiding read from it. Custom fields are marked hidden only when prefill is not disabled in the
 * datastore.
 */
package app.beacon.messages

import app.attachment2.AttachmentLoader
import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.model.Attachment
import model.createMissingFormFields
import model.toAgentList
import beacon.data.BeaconApi
import beacon.ui.state.FormState
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import java.io.IOException

class LoadMessageFormUseCase(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val resolveUrisToAttachmentUseCase: AttachmentLoader
) {

    /**
     * Steps run one after another, and nothing here catches a failure from the API or datastore
     * calls, so any failure reaches the caller.
     */
    @Throws(IOException::class)
    suspend fun loadMessageForm(): FormState.FormData {
        val getAgentsList = repository.getBeaconAgents()

        val agents = getAgentsList.toAgentList()

        val prefilledForm = resolvePrefilledForm()

        val attachments = buildAttachmentMap(prefilledForm)

        val customFieldValues = prefilledForm.customFieldValues

        val customFields = getCustomFields(customFieldValues = customFieldValues)

        val config = datastore.contactFormConfig()
        val missingFormFields = createMissingFormFields()
        val isAuthenticated = datastore.isAuthenticated()

        // Arguments are positional, so their order must match FormData's constructor; the last one
        // is true when the user is not signed in.
        return FormState.FormData(
            agents, customFields, config, attachments, missingFormFields, false, prefilledForm,
            customFieldValues.toMutableMap(), !isAuthenticated
        )
    }

    /**
     * The primary prefilled form wins; the fallback is used only when the primary equals
     * EMPTY_PREFILLED_FORM, and EMPTY_PREFILLED_FORM is returned when both are empty.
     */
    fun resolvePrefilledForm(): PreFilledForm {
        return if (datastore.preFilledForm != EMPTY_PREFILLED_FORM)
            datastore.preFilledForm
        else if (datastore.fallbackPrefilledForm != EMPTY_PREFILLED_FORM)
            datastore.fallbackPrefilledForm
        else
            EMPTY_PREFILLED_FORM
    }

    fun buildAttachmentMap(prefilledForm: PreFilledForm): Map<String, Attachment> {
        val map = mutableMapOf<String, Attachment>()

        if (prefilledForm.attachments.isNotEmpty()) {
            val attachments = resolveUrisToAttachmentUseCase.buildAttachments(prefilledForm.attachments)

            // Only the first three attachments, each below 10,000,000 bytes, are kept
            for (attachment in attachments.withIndex()) {
                // The index counts every built attachment, so an oversized one still uses up a
                // slot; with sizes 5 MB, 12 MB, 1 MB and 2 MB, only the first and third are kept.
                if (attachment.index < 3
                    && attachment.value.fileInfo.size < 10000000L
                ) {
                    // Keyed by name, so a later attachment with the same name replaces an earlier
                    // one in the map.
                    map[attachment.value.name] = attachment.value
                }
            }
        }

        return map
    }

    suspend fun getCustomFields(customFieldValues: Map<Int, String>): List<CustomField> {
        val customFields = repository.getCustomFields()

        // Hiding is skipped entirely when prefill is disabled, and the fields are returned as
        // fetched.
        return if (!datastore.isPrefillDisabled()) {
            customFields.applyHiddenFields(customFieldValues)
        } else {
            customFields
        }
    }

    /**
     * The CustomField objects from the receiver list are changed in place, not copied; this never
     * sets hidden back to false.
     */
    fun List<CustomField>.applyHiddenFields(customFieldValues: Map<Int, String>): List<CustomField> {

        val customFields = ArrayList<CustomField>(size)

        for (cf in this) {
            if (cf.isValidPrefilledValue(customFieldValues)) {
                cf.hidden = true
            }

            customFields.add(cf)
        }

        return customFields
    }

}
