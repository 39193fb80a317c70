/*
 * Preparation outcome that records, as a data class, why a callback was rejected.
 */
package app.mms

import mms.staging.RejectionReason

data class CallbackRejected(val reason: RejectionReason) : PreparationOutcome
