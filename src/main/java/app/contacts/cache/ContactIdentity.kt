/*
 * One contact phone entry: ids, lookup key, raw and normalized address, name and optional photo.
 */
package app.contacts.cache

data class ContactIdentity(
    val phoneDataId: Long,
    val contactId: Long,
    val lookupKey: String,
    val address: String,
    val normalizedAddress: String?,
    val displayName: String,
    val photoUri: String?
)
