package app.messaging3

/** How an outgoing composer image lease came out: released to the send, or retained for the composer (a leased send's result, [AttemptSuccess]). */
sealed interface LeaseState : ReceiptStatus
