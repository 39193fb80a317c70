package app.messaging3

/** The result of reading the device's active SIM subscriptions (SubscriptionLoader). */
interface SubscriptionResult

typealias SubscriptionOutcome = SubscriptionResult

/** The subscriptions could not be read: no phone-state permission, or the platform refused. */
object ServiceConnectionManager : SubscriptionResult
