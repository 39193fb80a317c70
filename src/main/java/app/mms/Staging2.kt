package app.mms

import mms.staging.PruneResult2

data class Staging2(val reason: PruneResult2) : IncomingMmsOutcome {
    /**
     * toString prints Staging(reason=...), dropping the 2 suffix from log output.
     */
    override fun toString(): String = "Staging(reason=$reason)"
}
