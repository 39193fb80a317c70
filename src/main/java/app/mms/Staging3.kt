package app.mms

import mms.staging.FailureCause

/**
 * Queue state wrapping a FailureCause; toString labels it Staging.
 */
data class Staging3(
    val reason: FailureCause,
) : QueueState {
    override fun toString(): String = "Staging(reason=$reason)"
}
