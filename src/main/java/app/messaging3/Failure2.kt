/*
 * A SubscriptionResult case that carries the Exception behind the failure.
 */
package app.messaging3

data class Failure2(
    val cause: Exception
) : SubscriptionResult
