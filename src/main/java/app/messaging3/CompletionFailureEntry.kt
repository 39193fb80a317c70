/*
 * Callback identity wrapping a lease context, which prints as Ready(context=…).
 */
package app.messaging3

internal data class CompletionFailureEntry(
    val context: LeaseContext,
) : CallbackIdentity {
    override fun toString(): String = "Ready(context=$context)"
}
