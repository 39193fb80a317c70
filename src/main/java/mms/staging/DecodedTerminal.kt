/*
 * Holds callback fields that are already decoded, and through withCorrelation combines them with
 * send-conf evidence, a metadata issue and an optional outgoing correlation into a TerminalRecord.
 */
package mms.staging

internal data class DecodedTerminal(
    val identity: MmsTransportCallbackIdentity,
    val requestCode: Int,
    val createdAtMillis: Long,
    val receivedAtMillis: Long,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
    val acknowledgedAtMillis: Long?,
) {
    /**
     * The identity goes both on the record and inside its MmsTransportCallbackOutcome, and
     * receivedAtMillis moves into the outcome. createdAtMillis and acknowledgedAtMillis stay on
     * the record.
     */
    fun withCorrelation(
        sendConfEvidence: MmsSendConfEvidence,
        metadataIssue: HttpIssue?,
        correlation: MmsOutgoingCallbackCorrelation?,
    ): TerminalRecord = TerminalRecord(
        identity = identity,
        requestCode = requestCode,
        createdAtMillis = createdAtMillis,
        outcome = MmsTransportCallbackOutcome(
            identity = identity,
            rawResultCode = rawResultCode,
            httpStatusCode = httpStatusCode,
            receivedAtMillis = receivedAtMillis,
            sendConfEvidence = sendConfEvidence,
            metadataIssue = metadataIssue,
        ),
        acknowledgedAtMillis = acknowledgedAtMillis,
        outgoingCorrelation = correlation,
    )

    /**
     * Lists every constructor field under the label DecodedTerminalBase.
     */
    override fun toString(): String =
        "DecodedTerminalBase(identity=$identity, requestCode=$requestCode, createdAtMillis=$createdAtMillis" +
            ", receivedAtMillis=$receivedAtMillis, rawResultCode=$rawResultCode, httpStatusCode=$httpStatusCode" +
            ", acknowledgedAtMillis=$acknowledgedAtMillis)"
}
