package app.mms2

/** A failure of one named provider operation (RejectedProviderOperation). */
interface ProviderFailure : FailureResult {
    val operation: String
}
