/*
 * Parsed record kind without an outcome, holding identity, request code, creation time and
 * optional outgoing correlation; prune deletes it once the retention window passes.
 */
package mms.staging

internal data class ExpectedRecord(
    override val identity: MmsTransportCallbackIdentity,
    override val requestCode: Int,
    val createdAtMillis: Long,
    override val outgoingCorrelation: MmsOutgoingCallbackCorrelation?,
) : ParsedRecord {
    override fun toString(): String =
        "Expected(identity=$identity, requestCode=$requestCode, createdAtMillis=$createdAtMillis, " +
            "outgoingCorrelation=$outgoingCorrelation)"
}
