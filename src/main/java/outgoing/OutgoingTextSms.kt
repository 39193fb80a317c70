package outgoing

import app.draft.PolicyUnavailable
import app.draft.RejectedFailures
import app.draft.RejectionOutcome
import com.lannerix.jennamessages.R

/** The screen's words for a direct text that cannot go out as composed. */
internal object OutgoingTextSms {
    /** No carrier policy to check the message against, or the carrier limits it broke. */
    fun resourceFor(outcome: RejectionOutcome): Int = when (outcome) {
        is PolicyUnavailable -> R.string.error_carrier_policy_unavailable
        is RejectedFailures -> R.string.error_message_rejected_by_limits
    }
}
