package app.sms

/** Whether an outgoing SMS may go out: ValidAddress or Rejected2. */
sealed interface SendDecision

/**
 * What counting a message's SMS parts on a SIM gave ([SmsSegmentCounter]): the [SegmentCount], or
 * why the platform could not count them.
 */
sealed interface FailureSource {
    /** The platform refused the body or the subscription. */
    object Rejected : FailureSource
}

/** The body takes [count] SMS parts on the SIM. */
data class SegmentCount(val count: Int) : FailureSource

/** The app may not use the SIM's SMS service. */
object Denied : FailureSource

/** The device or SIM has no SMS service. */
object Unavailable : FailureSource

/** The SMS service was not ready; a later try may work. */
object Transient : FailureSource
