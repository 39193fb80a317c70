package app.mms

/** The identity is invalid ([reason]). */
data class InvalidIdentity2(val reason: IdentityReason) : AccessResult {
    /**
     * Prints as InvalidIdentity, without the class name's numeric suffix.
     */
    override fun toString(): String = "InvalidIdentity(reason=$reason)"
}
