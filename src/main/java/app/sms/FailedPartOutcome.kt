/*
 * A SendOutcome for one failed part: its index, the raw result code and an optional radio error
 * code.
 */
package app.sms

/** A part failed. */
data class FailedPartOutcome(
    val failedPartIndex: Int,
    val resultCode: Int,
    val radioErrorCode: Int?,
) : SendOutcome {
    override fun toString(): String =
        "Failed(failedPartIndex=$failedPartIndex, resultCode=$resultCode, radioErrorCode=$radioErrorCode)"
}
