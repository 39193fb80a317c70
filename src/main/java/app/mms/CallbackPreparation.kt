/*
 * Failure detail carrying a callback reason from the staging layer.
 */
package app.mms

import mms.staging.CallbackReason

internal data class CallbackPreparation(
    val reason: CallbackReason,
) : FailureDetail
