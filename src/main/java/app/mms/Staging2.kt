package app.mms

import mms.staging.FailureCause

data class Staging2(val reason: FailureCause) : IncomingMmsOutcome {
    /**
     * toString prints Staging(reason=...), dropping the 2 suffix from log output.
     */
    override fun toString(): String = "Staging(reason=$reason)"
}
