package app.mms2

import java.io.Reader

/** SuspendCandidateLoader, PagedMessageQuery and PartLookupCoroutine name the MMS store so. */
internal typealias MmsProviderStore = MmsStore

/** The conversation screen's loader (and PruneReport) name a thread's MMS read so. */
internal typealias MmsSnapshot = CandidateResult

/** The pdu columns of one MMS that the thread read needs before its addresses and parts. */
internal data class MmsMessageHeaderSnapshot(
    val messageId: Long,
    val threadId: Long?,
    val messageType: Int,
    val messageBox: Int,
    val timestampMillis: Long?,
    val subject: String?,
    val subscriptionId: Int?,
    val sizeBytes: Long,
    val priority: Int?,
    val read: Boolean,
) {
    companion object {
        /** A header time the display can show (up to the end of year 9999); any later one is a malformed row. */
        fun timestampOf(millis: Long): Long =
            if (millis <= 253_402_300_799_999L) millis
            else throw InvalidDraftException(MmsMalformedProviderRow(null, "date", "date out of range"))
    }
}

/** One page of a thread's headers; [complete] is false when the thread holds more rows than the page. */
internal data class MmsThreadPage(
    val headers: List<MmsMessageHeaderSnapshot>,
    val issues: List<DisplayIssue>,
    val complete: Boolean,
)

/** A message's addresses as read, with the rows that could not be read. */
internal data class DisplayAddressSnapshot(
    val addresses: List<MmsAddress>,
    val issues: List<DisplayIssue>,
    val complete: Boolean,
)

/** One buffer reused for reading the text of every message body of a thread read. */
internal class BodyBuffer(capacity: Int) {
    private val chars = CharArray(capacity)
    private val text = StringBuilder(capacity)

    /** Reads at most [limit] characters; the flag tells whether more were left unread. */
    fun read(reader: Reader, limit: Int): InlineText {
        text.setLength(0)
        while (text.length < limit) {
            val count = reader.read(chars, 0, minOf(chars.size, limit - text.length))
            if (count < 0) return InlineText(text.toString(), false)
            text.appendRange(chars, 0, count)
        }
        return InlineText(text.toString(), reader.read() >= 0)
    }
}

/**
 * A thread's MMS as SuspendCandidateLoader read them: loaded messages, rows that could not be
 * resolved, display issues, and whether the page held the whole thread. The loader reads the same
 * under the names below.
 */
internal data class CandidateResult(
    val candidates: List<MessageRecord>,
    val unresolvedMessages: List<MmsUnresolvedMessage>,
    val displayIssues: List<DisplayIssue>,
    val displayComplete: Boolean,
) {
    val messages: List<MessageRecord> get() = candidates
    val unresolved: List<MmsUnresolvedMessage> get() = unresolvedMessages
    val issues: List<DisplayIssue> get() = displayIssues
    val truncated: Boolean get() = !displayComplete
}
