package app.messaging3

/**
 * messageId is nullable, so an issue may have no message id.
 */
internal data class TimelineProviderIssue(
  val messageId: Long?,
  val kind: TimelineIssueKind,
)
