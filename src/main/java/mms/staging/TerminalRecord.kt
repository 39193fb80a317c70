package mms.staging

/**
 * acknowledgedAtMillis stays null until an acknowledgement commits. Once it is set, prune deletes
 * the record.
 */
internal data class TerminalRecord(
    override val identity: MmsTransportCallbackIdentity,
    override val requestCode: Int,
    val createdAtMillis: Long,
    val outcome: MmsTransportCallbackOutcome,
    val acknowledgedAtMillis: Long?,
    override val outgoingCorrelation: MmsOutgoingCallbackCorrelation?,
) : ParsedRecord {
    override fun toString(): String =
        "Terminal(identity=$identity, requestCode=$requestCode, createdAtMillis=$createdAtMillis, " +
            "outcome=$outcome, acknowledgedAtMillis=$acknowledgedAtMillis, outgoingCorrelation=$outgoingCorrelation)"
}
