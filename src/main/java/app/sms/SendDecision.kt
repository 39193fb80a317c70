package app.sms

/** Whether an outgoing SMS may go out: ValidAddress or Rejected2. */
sealed interface SendDecision

/** Where a platform failure came from (PlatformFault, …). */
interface FailureSource
