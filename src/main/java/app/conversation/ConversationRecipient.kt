/*
 * One thread participant: address, optional contact id, display name and photo URI.
 */
package app.conversation

data class ConversationRecipient(
    val canonicalRecipientId: Long,
    val address: String,
    val contactId: Long?,
    val displayName: String?,
    val photoUri: String?,
)
