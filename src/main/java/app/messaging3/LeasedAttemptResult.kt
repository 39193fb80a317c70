package app.messaging3

import app.draft.DraftOutcome
import app.status.SendStatus

/** A leased group send (LeasedAttempt) that went: its outgoing image lease as it settled, which onSendResult applies. */
typealias AttemptSuccess = LeaseState

/** A leased group send (LeasedAttempt) that failed: where sending stands ([status]) and why ([cause]). */
data class AttemptFailure(val status: SendStatus, val cause: Any?) : ReceiptStatus

/** A send that failed on its draft: the promotion's [result]. */
data class SendFailureCause(val result: DraftOutcome)
