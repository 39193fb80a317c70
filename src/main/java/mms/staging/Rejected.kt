/*
 * Failure result that carries the reason the request was rejected.
 */
package mms.staging

data class Rejected(val reason: RejectionReason) : FailureResult
