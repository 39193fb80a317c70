package app.mms

import access.AccessState

/** Access is not ready yet ([state]). */
data class NotReadyAccess(val state: AccessState) : RecoveryFailure {
    /**
     * Prints as AccessNotReady, the same text that AccessNotReady2 prints.
     */
    override fun toString(): String = "AccessNotReady(state=$state)"
}
