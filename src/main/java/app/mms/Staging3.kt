package app.mms

import mms.staging.PruneResult2

/**
 * Queue state wrapping a PruneResult2; toString labels it Staging.
 */
data class Staging3(
    val reason: PruneResult2,
) : QueueState {
    override fun toString(): String = "Staging(reason=$reason)"
}
