/*
 * Outcome and rejection reason pairing expected and requested callback operations.
 */
package mms.staging

data class OwnerMismatch internal constructor(
    val expected: CallbackOperation,
    val requested: CallbackOperation,
) : StagingOutcome, RejectionReason
