/*
 * Wraps a failure reason; its toString prints the name Failed instead of Failed4.
 */
package app.mms

internal data class Failed4(val reason: FailureReason) {
    override fun toString(): String = "Failed(reason=$reason)"
}
