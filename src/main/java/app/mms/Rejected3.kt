package app.mms

/** The request was rejected ([reason] carries the cause). */
data class Rejected3(val reason: AccessResult) : AcceptResult {
    /**
     * Prints as Rejected, without the class name's numeric suffix.
     */
    override fun toString(): String = "Rejected(reason=$reason)"
}
