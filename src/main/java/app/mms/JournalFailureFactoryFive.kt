/*
 * Function object that wraps a FailureReason in a Failed4.
 */
package app.mms

internal object JournalFailureFactoryFive : (FailureReason) -> Failed4 {
    override fun invoke(p0: FailureReason): Failed4 = Failed4(p0)
}
