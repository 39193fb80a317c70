/*
 * An IntentState case wrapping a LoadError, which toString prints as Failed(reason=...).
 */
package app.messaging3

data class FailedWithReason(
    val reason: LoadError
) : IntentState {
    override fun toString(): String = "Failed(reason=$reason)"
}
