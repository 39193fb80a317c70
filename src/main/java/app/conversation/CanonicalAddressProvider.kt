/*
 * Maps positive recipient IDs to trimmed addresses by querying the canonical-addresses provider in
 * sorted chunks of at most 128 IDs. resolveAddresses builds one parameterized IN selection per
 * chunk and passes each cursor to readAddressRows, which fills one shared LinkedHashMap. Once
 * every chunk is read, each requested ID must have an entry, or an IllegalStateException is
 * thrown.
 */
package app.conversation

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri

/**
 * Resolves canonical recipient IDs to addresses, querying the provider in chunks.
 * Missing, unexpected or malformed rows are reported as errors.
 */
internal class CanonicalAddressProvider(private val resolver: ContentResolver) {
    companion object {
        /**
         * This caps the ID arguments in one query; each chunk adds two more arguments for the
         * length bounds.
         */
        private const val MAX_RECIPIENT_IDS_PER_PROVIDER_QUERY = 128

        private val CANONICAL_ADDRESSES_URI =
            Uri.parse("content://mms-sms/canonical-addresses")
        private val ADDRESS_PROJECTION = arrayOf("_id", "address")
    }

    fun resolveAddresses(recipientIds: Set<Long>): Map<Long, String> {
        if (recipientIds.isEmpty()) return emptyMap()
        // Sorting makes the map's keys ascending, so {9, 3} yields keys 3 then 9.
        val ordered = recipientIds.sorted()
        val map = LinkedHashMap<Long, String>(ordered.size)
        ordered.chunked(MAX_RECIPIENT_IDS_PER_PROVIDER_QUERY) { chunk ->
            require(chunk.all { it > 0L }) { "Canonical recipient IDs must be positive" }
            val selection = buildString {
                append("_id IN (")
                repeat(chunk.size) { index ->
                    if (index > 0) append(",")
                    append("?")
                }
                // The last two arguments are 512 characters and 2048 bytes. A row over either
                // bound is not returned and later fails the missing-ID check.
                append(") AND length(address) <= ? AND length(CAST(address AS BLOB)) <= ?")
            }
            val arguments = buildList(chunk.size + 2) {
                chunk.forEach { add(it.toString()) }
                add("512")
                add("2048")
            }.toTypedArray()
            val cursor = checkNotNull(resolver.query(
                CANONICAL_ADDRESSES_URI, ADDRESS_PROJECTION, selection,
                arguments, "_id ASC",
            )) { "The canonical address provider returned no cursor" }
            // A fresh set of only this chunk's IDs decides which returned rows are accepted.
            cursor.use { this.readAddressRows(it, HashSet(chunk), map) }
        }
        // This catches IDs the provider lacks or dropped for their length, and the message names
        // the lowest missing ID.
        check(ordered.all(map::containsKey)) {
            val missingId = ordered.first { !map.containsKey(it) }
            "No canonical address was found for recipient $missingId"
        }
        return map
    }

    private fun readAddressRows(
        cursor: Cursor,
        expectedIds: HashSet<Long>,
        map: LinkedHashMap<Long, String>,
    ) {
        var rows = 0
        while (cursor.moveToNext()) {
            // There can be more rows than IDs in the chunk only through duplicate or foreign rows.
            rows++
            check(rows <= expectedIds.size) {
                "The canonical address provider returned extra rows"
            }
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
            check(id in expectedIds) {
                "The canonical address provider returned unexpected ID $id"
            }
            val address = cursor.getString(cursor.getColumnIndexOrThrow("address"))
                ?: error("Canonical recipient $id has no address")
            // This counts code points, so a surrogate pair counts once, and it throws
            // ProviderTextBoundException rather than IllegalStateException.
            if (address.codePointCount(0, address.length) > 512) {
                throw ProviderTextBoundException("Canonical recipient $id exceeds the supported address bound")
            }
            val normalized = address.trim().also {
                check(it.isNotEmpty()) { "Canonical recipient $id has no address" }
            }
            // put returns the previous value, so a second row for the same ID fails here.
            check(map.put(id, normalized) == null) {
                "Canonical recipient $id was returned more than once"
            }
        }
    }
}
