package app.mms2

/** The provider completed without error but rejected a required invariant. */
data class RejectedProviderOperation(override val operation: String) : ProviderFailure {
    /**
     * Prints the same text as ProviderRejectedError; only the type differs.
     */
    override fun toString(): String = "ProviderRejected(operation=$operation)"
}
