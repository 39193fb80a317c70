/*
 * Failure detail that carries the reason for a protocol preparation failure.
 */
package app.mms

internal data class ProtocolPreparation(val reason: PreparationReason) : FailureDetail
