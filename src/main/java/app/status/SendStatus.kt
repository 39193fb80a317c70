package app.status

/**
 * Where a failed leased group send (app.messaging3.AttemptFailure) left sending. Blocked, limited
 * or paused sending is recovered by resuming the screen's pending outgoing image
 * (ConversationActivity.handleStatus); the screen shows any other status as it is.
 */
interface SendStatus

/** Sending is blocked. */
object BlockedStatus : SendStatus

/** Sending is limited. */
object LimitedStatus : SendStatus

/** Sending is paused. */
object PausedStatus : SendStatus

/** Sending failed before the message went: its draft could not be written or composed. */
object FailedStatus : SendStatus
