/*
 * Image blob state that carries a rejection reason.
 */
package app.composer.image

data class SourceState(
    val reason: RejectionReason
) : ImageBlobState {
    override fun toString(): String = "Source(reason=$reason)"
}
