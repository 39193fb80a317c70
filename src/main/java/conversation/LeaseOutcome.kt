package conversation

/** The outcome of an outgoing image lease (ConversationActivity.onSendResult). */
typealias LeaseOutcome = app.messaging3.LeaseState

/** Where the gate's outgoing image authority stands: held by a send, released to it, or discarded. */
enum class ReleaseStatus { HELD, RELEASED, DISCARDED }
