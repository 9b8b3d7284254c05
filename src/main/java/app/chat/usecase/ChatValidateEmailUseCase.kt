/*
 * Checks a typed email, and only when it passes does it store it and post it as a local-only chat
 * message, returning Valid or Invalid.
 */
package app.chat.usecase

import com.melvinia.beacon.internal.core.datastore.BeaconDatastore
import app.chat.EmailValidator
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

internal class ChatValidateEmailUseCase(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
) {

    sealed class ValidationResult {
        object Valid : ValidationResult()
        object Invalid : ValidationResult()
    }

    /**
     * Invalid input returns early, so nothing is saved or sent for it.
     */
    suspend fun validateEmail(userInput: String): ValidationResult {
        if (!EmailValidator.isValid(userInput)) {
            return ValidationResult.Invalid
        }

        beaconDatastore.saveEmail(userInput)
        // LOCAL_ONLY marks the message status when handing it to the send use case.
        sendChatMessageUseCase(userInput, ChatEventStatus.LOCAL_ONLY)

        return ValidationResult.Valid
    }
}
