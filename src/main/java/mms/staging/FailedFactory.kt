/*
 * Exposes the FailedOutcome constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedOutcomeFactory: (FailureCause) -> FailedOutcome = ::FailedOutcome
