/*
 * Exposes the FailedResponse constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedResponseFactory: (FailureCause) -> FailedResponse = ::FailedResponse
