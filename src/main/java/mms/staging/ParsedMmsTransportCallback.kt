/*
 * Has the same fields as MmsTransportCallbackOutcome except receivedAtMillis, which this parsed
 * form lacks.
 */
package mms.staging

data class ParsedMmsTransportCallback(
    val identity: MmsTransportCallbackIdentity,
    val rawResultCode: Int,
    val httpStatusCode: Int?,
    val sendConfEvidence: MmsSendConfEvidence,
    val metadataIssue: HttpIssue?,
)
