/*
 * Maps a preference entry according to kind: kind 0 gives a Boolean key test, and any other kind
 * gives a key-to-Long pair, so one instance suits filter and another suits map over a preference
 * map's entries.
 */
package mms.staging

import preferences.DurablePreferenceJournal

internal class PreferenceEntryMapper(
    private val kind: Int,
    private val journal: DurablePreferenceJournal,
) : (Map.Entry<String, *>) -> Any {
    override operator fun invoke(entry: Map.Entry<String, *>): Any = when (kind) {
        // Keeps keys under the journal prefix, leaving out the journal's own bookkeeping keys.
        0 -> {
            val key = entry.key
            key.startsWith(journal.keyPrefix) &&
                key != journal.versionKey &&
                key != journal.activeKey() &&
                key != journal.quarantineKey() &&
                key != journal.backupKey() &&
                key != journal.indexKey
        }
        // Decodes a "1|<number>" value; anything else maps to Long.MIN_VALUE.
        else -> {
            val value = entry.value as? String
            // Strings longer than 98304 characters are not parsed; "1|42" gives 42, while "2|42"
            // or "1|x" give Long.MIN_VALUE.
            val decoded = if (value != null && value.length <= 98304) {
                value.split('|', limit = 2)
                    .takeIf { it.first() == "1" }
                    ?.getOrNull(1)
                    ?.toLongOrNull()
                    ?: Long.MIN_VALUE
            } else Long.MIN_VALUE
            entry.key to decoded
        }
    }
}
