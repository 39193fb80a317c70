/*
 * Exposes the FailedAttempt constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedAttemptFactory: (FailureCause) -> FailedAttempt = ::FailedAttempt
