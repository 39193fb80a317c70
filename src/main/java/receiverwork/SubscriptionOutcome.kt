package receiverwork

/** Which MMS recovery a transport callback's operation belongs to. */
enum class SubscriptionOutcome {
    INCOMING,
    OUTGOING,
}
