package app.messaging3

/** How an outgoing composer image lease came out: released to the send, or retained for the composer. */
sealed interface LeaseState
