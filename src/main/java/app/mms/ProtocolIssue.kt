/*
 * Failure detail that names, as a string, the operation that hit a protocol issue.
 */
package app.mms

internal data class ProtocolIssue(val operation: String) : FailureDetail
