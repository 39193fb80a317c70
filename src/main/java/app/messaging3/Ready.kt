/*
 * A SubscriptionState case that carries an OutgoingContext.
 */
package app.messaging3

internal data class Ready(
    val context: OutgoingContext
) : SubscriptionState
