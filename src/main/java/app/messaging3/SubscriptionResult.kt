package app.messaging3

/** What loading the active SIM subscriptions gave: SuccessState, ServiceConnectionManager or Failure2. */
interface SubscriptionResult

/** The subscriptions could not be read: READ_PHONE_STATE is not granted (or was refused). */
object ServiceConnectionManager : SubscriptionResult
