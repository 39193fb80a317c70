package app.contacts.cache

import contacts.normalizeAddress

/**
 * The contacts' phone rows read on one day (epochDay), with an index from each lookup key of a row
 * to the first row holding it; a key held by rows of two contacts is marked ambiguous.
 */
data class ContactCacheSnapshot(val epochDay: Long, val contacts: List<ContactMetadataRecord>) {
    data class IndexEntry(val contactId: Long, val entryIndex: Int, val ambiguous: Boolean)

    val entries: List<ContactMetadataRecord> get() = contacts

    val index: Map<String, IndexEntry> by lazy {
        val out = HashMap<String, IndexEntry>()
        contacts.forEachIndexed { entryIndex, contact ->
            val keys = ArrayList<String>(3)
            addLookupKeys(contact.address, keys)
            contact.normalizedAddress?.trim()?.takeIf { it.isNotEmpty() && it !in keys }?.let(keys::add)
            for (key in keys) {
                val seen = out[key]
                if (seen == null) {
                    out[key] = IndexEntry(contact.contactId, entryIndex, false)
                } else if (seen.contactId != contact.contactId) {
                    out[key] = seen.copy(ambiguous = true)
                }
            }
        }
        out
    }

    companion object {
        /** Adds the trimmed address and its normalized form, each once. */
        fun addLookupKeys(address: String, keys: MutableList<String>) {
            val trimmed = address.trim()
            if (trimmed.isNotEmpty()) keys.add(trimmed)
            normalizeAddress(trimmed, null)?.takeIf { it !in keys }?.let(keys::add)
        }
    }
}
