/*
 * Exposes the FailedState constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedStateFactory: (FailureCause) -> FailedState = ::FailedState
