package app.mms

/** The record was updated to [operation]. */
internal data class Updated2(val operation: IncomingMmsOperation) : RecoveryStatus {
    /**
     * Prints as Updated, without the class name's numeric suffix.
     */
    override fun toString(): String = "Updated(operation=$operation)"
}
