/*
 * Function object that wraps a FailureReason in a Failed.
 */
package app.mms

internal object JournalFailureFactoryTwo : (FailureReason) -> Failed {
    override fun invoke(p0: FailureReason): Failed = Failed(p0)
}
