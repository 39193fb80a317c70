/*
 * Image load result carrying the rejection reason for a failed load.
 */
package app.composer.image

internal data class FailedState(
    val reason: RejectionReason,
) : ImageLoadResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
