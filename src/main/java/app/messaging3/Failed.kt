/*
 * A subscription event wrapping an ErrorResult, held in the field named authority.
 */
package app.messaging3

data class Failed(
    val authority: ErrorResult,
) : SubscriptionEvent
