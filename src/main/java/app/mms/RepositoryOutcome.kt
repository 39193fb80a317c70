package app.mms

import app.mms2.FailureResult

data class RepositoryOutcome(val reason: FailureResult) : IncomingMmsOutcome {
    /**
     * toString prints Repository(reason=...), dropping the Outcome suffix from log output.
     */
    override fun toString(): String = "Repository(reason=$reason)"
}
