/*
 * Function object that wraps a FailureReason in a FailedWithReason.
 */
package app.mms

internal object JournalFailureFactorySeven : (FailureReason) -> FailedWithReason {
    override fun invoke(p0: FailureReason): FailedWithReason = FailedWithReason(p0)
}
