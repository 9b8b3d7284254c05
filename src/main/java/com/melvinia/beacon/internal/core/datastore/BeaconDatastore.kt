package com.melvinia.beacon.internal.core.datastore

import android.content.Context
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.squareup.moshi.Moshi
import java.util.UUID

/**
 * The SDK's stored settings: the beacon id, this device's id, the user's email and signature and
 * the last config served for the beacon. Imported as storage., store., datastore. BeaconDatastore.
 */
class BeaconDatastore(context: Context, moshi: Moshi) {

    private val prefs = context.getSharedPreferences("beacon_datastore", Context.MODE_PRIVATE)
    private val configAdapter = moshi.adapter(BeaconConfigApi::class.java)
    private val formAdapter = moshi.adapter(PreFilledForm::class.java)

    fun beaconId(): String = prefs.getString(KEY_BEACON_ID, "") ?: ""

    fun setBeaconId(beaconId: String) {
        // Another beacon's config is no longer valid.
        if (beaconId != beaconId()) prefs.edit().putString(KEY_BEACON_ID, beaconId).remove(KEY_CONFIG).apply()
    }

    fun deviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun email(): String = prefs.getString(KEY_EMAIL, "") ?: ""

    fun saveEmail(email: String) = prefs.edit().putString(KEY_EMAIL, email).apply()

    fun hasEmail(): Boolean = email().isNotEmpty()

    fun getName(): String? = prefs.getString(KEY_NAME, null)

    fun saveName(name: String) = prefs.edit().putString(KEY_NAME, name).apply()

    fun signature(): String = prefs.getString(KEY_SIGNATURE, "") ?: ""

    fun setSignature(signature: String) = prefs.edit().putString(KEY_SIGNATURE, signature).apply()

    fun authType(): BeaconAuthType =
        BeaconAuthType.valueOf(prefs.getString(KEY_AUTH_TYPE, null) ?: BeaconAuthType.basic.name)

    fun pushClientId(): String = prefs.getString(KEY_PUSH_CLIENT_ID, "") ?: ""

    fun isAuthenticated(): Boolean = signature().isNotEmpty()

    fun isSecure(): Boolean = authType() == BeaconAuthType.secure

    /** Conversations can be listed once the customer is known, by email or signature. */
    fun hasConversation(): Boolean = email().isNotEmpty() || isAuthenticated()

    /** The stored config, or an invalid empty one when none is stored. */
    fun getConfig(): BeaconConfigApi =
        prefs.getString(KEY_CONFIG, null)?.let { configAdapter.fromJson(it) } ?: BeaconConfigApi()

    fun getConfigApi(): BeaconConfigApi = getConfig()

    fun saveConfig(config: BeaconConfigApi) {
        prefs.edit().putString(KEY_CONFIG, configAdapter.toJson(config))
            .putString(KEY_AUTH_TYPE, config.authType.name).apply()
    }

    fun contactFormConfig(): ContactFormConfigApi = getConfig().contactForm

    /** The contact form's unsent draft, kept until the message is sent. */
    var preFilledForm: PreFilledForm
        get() = prefs.getString(KEY_FORM, null)?.let { formAdapter.fromJson(it) } ?: EMPTY_PREFILLED_FORM
        set(value) = prefs.edit().putString(KEY_FORM, formAdapter.toJson(value)).apply()

    /** The values the host app gives the contact form, used while no draft is stored. */
    var fallbackPrefilledForm: PreFilledForm = EMPTY_PREFILLED_FORM

    fun isPrefillDisabled(): Boolean = prefs.getBoolean(KEY_PREFILL_DISABLED, false)

    /** True once after the form was cleared, so the screen empties its attachment list. */
    fun shouldResetAttachmentUpload(): Boolean =
        prefs.getBoolean(KEY_FORM_CLEARED, false).also { prefs.edit().remove(KEY_FORM_CLEARED).apply() }

    fun clearForm() = prefs.edit().remove(KEY_FORM).putBoolean(KEY_FORM_CLEARED, true).apply()
    fun isChatEnabled(): Boolean = getConfig().messaging.chatEnabled

    fun getChatSettings(): MessagingConfigApi = getConfig().messaging

    fun isCustomerIdentified(): Boolean = prefs.getBoolean(KEY_CUSTOMER_IDENTIFIED, false)

    fun setCustomerIdentified(identified: Boolean) = prefs.edit().putBoolean(KEY_CUSTOMER_IDENTIFIED, identified).apply()

    /** The session attributes (stored under the session prefix) sent with the next chat. */
    fun getMetadata(): Map<String, String> = prefs.all.filterKeys { it.startsWith(SESSION_PREFIX) }
        .map { (key, value) -> key.removePrefix(SESSION_PREFIX) to value.toString() }.toMap()

    fun clearChatSession() = prefs.edit().apply { getMetadata().keys.forEach { remove(SESSION_PREFIX + it) } }.apply()

    private companion object {
        const val KEY_NAME = "name"
        const val KEY_FORM = "prefilled_form"
        const val KEY_FORM_CLEARED = "form_cleared"
        const val KEY_PREFILL_DISABLED = "prefill_disabled"
        const val KEY_BEACON_ID = "beacon_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_EMAIL = "email"
        const val KEY_SIGNATURE = "signature"
        const val KEY_AUTH_TYPE = "auth_type"
        const val KEY_PUSH_CLIENT_ID = "push_client_id"
        const val KEY_CONFIG = "config"
        const val KEY_CUSTOMER_IDENTIFIED = "customer_identified"
        const val SESSION_PREFIX = "chat_session_"
    }
}
