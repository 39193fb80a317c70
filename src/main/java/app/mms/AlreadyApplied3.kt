package app.mms

/** The operation was already applied ([operation] is its record). */
internal data class AlreadyApplied3(val operation: IncomingMmsOperation) : RecoveryStatus {
    /**
     * Prints as AlreadyApplied, without the class name's numeric suffix.
     */
    override fun toString(): String = "AlreadyApplied(operation=$operation)"
}
