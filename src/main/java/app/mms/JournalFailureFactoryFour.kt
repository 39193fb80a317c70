/*
 * Function object that wraps a FailureReason in a JournalFailed.
 */
package app.mms

internal object JournalFailureFactoryFour : (FailureReason) -> JournalFailed {
    override fun invoke(p0: FailureReason): JournalFailed = JournalFailed(p0)
}
