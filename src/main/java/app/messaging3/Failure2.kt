package app.messaging3

/**
 * Subscription result that wraps the exception which caused the failure.
 */
data class Failure(
    val cause: Exception
) : SubscriptionResult
