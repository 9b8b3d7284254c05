package app.model

/** A new conversation as the contact form sends it. */
data class MessageDraft(
    private val text: String,
    private val email: String?,
    private val name: String?,
    private val attachmentIds: List<String> = emptyList(),
) {
    fun text() = text
    fun email() = email
    fun name() = name
    fun attachmentIds() = attachmentIds
}
