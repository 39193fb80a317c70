package app.mms2

/** The provider completed without error but rejected a required invariant. */
internal data class ProviderRejectedError(val operation: String) : DraftError {
    /**
     * Prints the same text as RejectedProviderOperation; only the type differs.
     */
    override fun toString(): String = "ProviderRejected(operation=$operation)"
}
