package app.mms

import access.AccessState

/** Access is not ready yet ([state]). */
data class AccessNotReady2(val state: AccessState) : AccessResult {
    /**
     * Prints as AccessNotReady, without the class name's numeric suffix.
     */
    override fun toString(): String = "AccessNotReady(state=$state)"
}
