/*
 * Exposes the FailedStatus constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedStatusFactory: (FailureCause) -> FailedStatus = ::FailedStatus
