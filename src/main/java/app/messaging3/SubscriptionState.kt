package app.messaging3

/** A subscription state: [Ready] with its outgoing context, or [FailedWithError]. */
sealed interface SubscriptionState
