/*
 * Function object that wraps a FailureReason in a RejectionReason.
 */
package app.mms

internal object JournalFailureFactoryThree : (FailureReason) -> RejectionReason {
    override fun invoke(p0: FailureReason): RejectionReason = RejectionReason(p0)
}
