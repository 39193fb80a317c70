/*
 * A SubscriptionState case wrapping a ThreadItem, which toString prints as Failed(reason=...).
 */
package app.messaging3

data class FailedWithError(
    val reason: ThreadItem
) : SubscriptionState {
    override fun toString(): String = "Failed(reason=$reason)"
}
