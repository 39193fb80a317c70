/*
 * Each recipient id is mapped to its canonical address, then that address is looked up among the
 * contacts; a missing contact leaves id, name and photo null.
 */
package app.compat

import app.contacts.cache.ContactMetadataRecord
import app.conversation.ConversationRecipient

/** Builds a thread's recipients in the thread's id order from its canonical addresses and contacts. */
class RecipientListAssembler {
    fun assemble(
        recipientIds: List<Long>,
        addresses: Map<Long, String>,
        contacts: Map<String, ContactMetadataRecord>,
    ): ArrayList<ConversationRecipient> {
        val recipients = ArrayList<ConversationRecipient>(recipientIds.size)
        for (id in recipientIds) {
            // One id without an address aborts the whole list rather than skipping it.
            val address = addresses[id] ?: throw IllegalStateException("No canonical address was found for recipient $id")
            val contact = contacts[address]
            recipients += ConversationRecipient(id, address, contact?.contactId, contact?.displayName, contact?.photoUri)
        }
        return recipients
    }
}
