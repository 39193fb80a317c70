package app.contacts.cache

/** Minimal contact metadata for a single phone data row. */
data class ContactMetadataRecord(
    val phoneDataId: Long,
    val contactId: Long,
    val lookupKey: String,
    val displayName: String?,
    val address: String,
    val normalizedAddress: String?,
    val photoUri: String?
)
