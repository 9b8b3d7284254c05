/*
 * Wipes local chat data by resetting the database, clearing the datastore, then deleting temporary
 * attachment files.
 */
package app.chat.usecase

import app.attachment.AttachmentHelper
import app.chat.ChatDatastore
import com.melvinia.beacon.internal.data.local.db.ChatDatabase

internal class RemoveChatDataUseCase(
    private val chatDatastore: ChatDatastore,
    private val chatDatabase: ChatDatabase,
    private val attachmentHelper: AttachmentHelper,
) {

    /**
     * The steps run in order, so if one throws, the later ones are skipped.
     */
    suspend fun execute() {
        chatDatabase.reset()
        chatDatastore.clear()
        attachmentHelper.deleteTempFiles()
    }
}
