/*
 * Pairs a TimelineIssueKind with a message id that may be null, compared by value.
 */
package app.messaging3

import app.messaging3.NoticeKind as TimelineIssueKind

internal data class TimelineProviderIssue(
  val messageId: Long?,
  val kind: TimelineIssueKind,
)
