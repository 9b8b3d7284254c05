/*
 * Builds a PreFilledForm from a message draft and writes it to the BeaconDatastore, so a later
 * form can start from these values. Equal snapshots are never written again.
 */
package app.beacon.messages;

import app.model.MessageDraft;

import kotlin.jvm.internal.Intrinsics;

import com.melvinia.beacon.model.PreFilledForm;

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore;

public final class PreFilledFormSaver {
    public final BeaconDatastore datastore;

    public PreFilledFormSaver(BeaconDatastore datastore) {
        Intrinsics.checkNotNullParameter(datastore, "datastore");
        this.datastore = datastore;
    }

    // Stores the form values only when they differ from the stored ones
    public final void saveFormValues(MessageDraft formFieldValues) {
        Intrinsics.checkNotNullParameter(formFieldValues, "formFieldValues");
        // The snapshot holds name, email, subject, message, custom field values keyed by id, and
        // attachments, so a change in any of these makes it unequal to the stored form.
        PreFilledForm preFilledForm = new PreFilledForm(formFieldValues.getName(), formFieldValues.getEmail(), formFieldValues.getSubject(), formFieldValues.getMessage(), formFieldValues.customFieldValuesById(), formFieldValues.getAttachments());
        // Intrinsics.areEqual calls equals and also accepts a null stored form; XOR with true
        // negates the result.
        if (Intrinsics.areEqual(preFilledForm, this.datastore.getPreFilledForm()) ^ true) {
            this.datastore.setPreFilledForm(preFilledForm);
        }
    }
}
