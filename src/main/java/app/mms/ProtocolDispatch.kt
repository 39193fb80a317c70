/*
 * Failure detail that carries a recovery failure reason for protocol dispatch.
 */
package app.mms

internal data class ProtocolDispatch(val reason: RecoveryFailure) : FailureDetail
