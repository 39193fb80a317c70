/*
 * Function object that wraps a FailureReason in a Failed5.
 */
package app.mms

internal object JournalFailureFactorySix : (FailureReason) -> Failed5 {
    override fun invoke(p0: FailureReason): Failed5 = Failed5(p0)
}
