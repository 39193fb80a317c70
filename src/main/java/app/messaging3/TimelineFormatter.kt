package app.messaging3

import app.clock.ClockSource
import app.mms2.DisplayIssue
import app.mms2.DownloadNotificationState
import app.mms2.MmsAddress
import app.mms2.MmsProviderRowIssue
import app.mms2.ProviderRowError
import workflow.MmsWorkflowFailed
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** How ConversationLoader words and lays out the rows of a timeline (PruneReport.timelineBuilder). */
class TimelineFormatter(private val clock: ClockSource) {
    /** The message's addresses, each once, comma separated; null when none could be read. */
    fun formatAddresses(addresses: List<MmsAddress>): String? =
        addresses.mapNotNull { it.address?.takeUnless(String::isBlank) }.distinct()
            .takeIf { it.isNotEmpty() }?.joinToString(", ")

    /**
     * The row status of an MMS: outgoing ones by their box, received ones as received; a download
     * the incoming workflow failed shows as failed.
     */
    fun mmsStatus(status: DownloadNotificationState?, workflowState: Any?): MessageStatus? = when {
        workflowState is MmsWorkflowFailed -> MessageStatus.FAILED
        status == DownloadNotificationState.SENDING -> MessageStatus.SENDING
        status == DownloadNotificationState.SENT -> MessageStatus.SENT
        status == DownloadNotificationState.SEND_FAILED -> MessageStatus.FAILED
        status == DownloadNotificationState.RECEIVED ||
            status == DownloadNotificationState.NOTIFICATION_PENDING_DOWNLOAD -> MessageStatus.RECEIVED
        else -> null
    }

    /** What the row says of a provider problem; the same problem always reads the same. */
    fun describeIssue(issue: DisplayIssue): ProviderIssue {
        val rowIssue = issue as? MmsProviderRowIssue ?: return ProviderIssue("Part of this message could not be read")
        return ProviderIssue(
            when (rowIssue.kind) {
                ProviderRowError.MALFORMED_PROVIDER_ROW -> "Could not read ${rowIssue.field}: ${rowIssue.detail}"
                ProviderRowError.DISPLAY_VALUE_TRUNCATED -> "The ${rowIssue.field} is shown shortened"
                ProviderRowError.HEADER_PREVIEW_UNAVAILABLE -> "The ${rowIssue.field} cannot be shown"
            },
        )
    }

    fun localDate(timestampMillis: Long): LocalDate =
        Instant.ofEpochMilli(timestampMillis).atZone(clock.zone()).toLocalDate()

    /**
     * Neighbours group when they go the same way, come from the same sender and fall in the same
     * minute: the time the row shows (to the minute) then tells nothing new, so only the last of
     * the group shows it.
     */
    fun isGrouped(previous: UnifiedTimelineMessage, next: UnifiedTimelineMessage): Boolean {
        val first = previous.timestampMillis ?: return false
        val second = next.timestampMillis ?: return false
        if (previous.direction != next.direction || previous.sender != next.sender) return false
        val zone = clock.zone()
        return Instant.ofEpochMilli(first).atZone(zone).truncatedTo(ChronoUnit.MINUTES) ==
            Instant.ofEpochMilli(second).atZone(zone).truncatedTo(ChronoUnit.MINUTES)
    }
}
