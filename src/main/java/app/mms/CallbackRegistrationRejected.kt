/*
 * Failure detail carrying the rejection reason for a callback registration.
 */
package app.mms

import mms.staging.RejectionReason

internal data class CallbackRegistrationRejected(
    val reason: RejectionReason,
) : FailureDetail
