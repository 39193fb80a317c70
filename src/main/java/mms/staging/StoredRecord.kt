/*
 * Wraps a parsed record; toString labels it Store rather than StoredRecord.
 */
package mms.staging

internal data class StoredRecord(val record: ParsedRecord) {
    override fun toString(): String = "Store(record=$record)"
}
