/*
 * A PartsState for a failed dispatch: total parts, the failing part index, its result code and an
 * optional radio error code.
 */
package app.sms

/** The dispatch has failed. */
data class FailedReport(
    val totalParts: Int,
    val failedPartIndex: Int,
    val resultCode: Int,
    val radioErrorCode: Int?,
) : PartsState {
    override fun toString(): String =
        "Failed(totalParts=$totalParts, failedPartIndex=$failedPartIndex, resultCode=$resultCode, " +
            "radioErrorCode=$radioErrorCode)"
}
