package drafts

import android.content.Context

/** Unsent reply texts, one per conversation, kept until the reply is sent. */
class DraftsProvider(context: Context) {

    private val prefs = context.getSharedPreferences("beacon_drafts", Context.MODE_PRIVATE)

    fun draftFor(conversationId: String): String = prefs.getString(conversationId, "") ?: ""

    fun saveDraft(conversationId: String, draft: String) = prefs.edit().putString(conversationId, draft).apply()

    fun deleteDraft(conversationId: String) = prefs.edit().remove(conversationId).apply()
}
