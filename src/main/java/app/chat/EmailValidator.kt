package app.chat

import com.melvinia.beacon.internal.core.extensions.isValidEmail

/** The email check the chat applies before it keeps a customer's address. */
internal object EmailValidator {
    fun isValid(email: String): Boolean = email.isValidEmail()
}
