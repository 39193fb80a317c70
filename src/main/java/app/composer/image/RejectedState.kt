/*
 * Import outcome recording why an image blob was rejected.
 */
package app.composer.image

data class RejectedState(val reason: ImageBlobState) : ImportOutcome {
    override fun toString(): String = "Rejected(reason=$reason)"
}
