/*
 * Builds the display timeline for one conversation thread by loading its SMS messages, MMS
 * snapshot, MMS receipts and thread record concurrently, then merging them into one list of rows.
 * The load fails only when both the SMS and the MMS load failed; a single failed source becomes
 * empty data plus a notice. MMS rows come from three places: resolved messages, unresolved rows,
 * and issue groups whose message id matches neither. All messages are sorted by time, given date
 * headers and group positions, and placed after the notice rows. The SMS retry flag is then
 * cleared when no resend address exists.
 */
package app.messaging3

import display.boundDisplayText
import display.sanitizeDisplayText
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import app.mms2.InlineText as MmsInlineText
import app.mms2.FailureResult2 as MmsLoadFailed
import app.mms2.SyncSuccess as MmsLoaded
import app.mms2.KnownThread
import app.mms2.MmsSnapshot
import app.mms2.DownloadNotificationState as MmsStatus
import app.mms.receipts.MmsReceiptState
import app.mms.receipts.Success as ReceiptsLoaded
import app.mms.receipts.Failure as ReceiptsUnavailable
import app.sms.Failure as SmsLoadFailed
import app.sms.ValueHolder as SmsLoaded
import app.outcome.LoadBlocked as ThreadMissing
import app.outcome.LoadFailure as ThreadLookupFailed
import app.outcome.LoadSuccess as ThreadFound
import workflow.MmsWorkflowFailed
import app.messaging3.DateSeparator as DateHeaderRow
import app.messaging3.MessageItem as MessageRow
import app.messaging3.ThreadRow as TimelineRow
import app.messaging3.Transport as TimelineTransport
import app.messaging3.UnifiedTimelineMessage as TimelineMessage
import app.messaging3.ComposerDraft as ConversationTimeline
import app.messaging3.MessageStatus as SmsType
import app.messaging3.MessageStatus
import app.messaging3.ContentState as ConversationLoaded
import app.messaging3.ContextResolution as ConversationContext
import app.messaging3.Failure3 as ConversationLoadFailure
import app.messaging3.Resolved as ResolvedConversationContext

/**
 * Each async load runs inside coroutineScope, so an exception thrown by one load cancels the other
 * loads and is rethrown here. The result is either ConversationLoadFailure or ConversationLoaded.
 */
internal suspend fun ConversationRepository.loadConversation(threadId: Long): Any = coroutineScope {
    val smsDeferred = async { loadSms(threadId) }
    val mmsDeferred = async { loadMms(threadId) }
    val receiptsDeferred = async { loadMmsReceipts(threadId) }
    val threadDeferred = async { loadThread(threadId) }
    // All four loads are already running, so the order of the awaits does not change how long the
    // whole load takes.
    val smsResult = smsDeferred.await()
    val mmsResult = mmsDeferred.await()
    val receiptResult = receiptsDeferred.await()
    val threadResult = threadDeferred.await()

    // Nothing can be shown when both providers failed.
    if (smsResult is SmsLoadFailed && mmsResult is MmsLoadFailed) {
        // Both failure reasons are carried, so the caller can report each source.
        return@coroutineScope ConversationLoadFailure(smsResult.reason, mmsResult.reason)
    }

    val smsMessages = when (smsResult) {
        is SmsLoaded -> smsResult.value
        is SmsLoadFailed -> emptyList()
    }
    // Any MMS result other than MmsLoaded becomes an empty snapshot marked displayComplete, so the
    // code below runs unchanged with no MMS rows.
    val mmsSnapshot = when (mmsResult) {
        is MmsLoaded<*> -> mmsResult.value as MmsSnapshot
        else -> MmsSnapshot(emptyList(), emptyList(), emptyList(), displayComplete = true)
    }
    // When receipts are unavailable, the map is empty and every receiptStates lookup below yields
    // null.
    @Suppress("UNCHECKED_CAST")
    val receiptStates: Map<Long, MmsReceiptState> = when (receiptResult) {
        is ReceiptsLoaded -> receiptResult.value.states as Map<Long, MmsReceiptState>
        is ReceiptsUnavailable -> emptyMap()
    }

    // The set drops duplicate notices. The order in which notices are added does not matter,
    // because they are sorted by ordinal before they are emitted.
    val providerNotices = LinkedHashSet<NoticeKind>()
    if (smsResult is SmsLoadFailed) {
        providerNotices.add(NoticeKind.SmsOnly)
    }
    if (mmsResult is MmsLoadFailed) {
        providerNotices.add(NoticeKind.MmsAuthority)
    }
    // Receipt problems only matter when there are outgoing MMS messages.
    if (mmsSnapshot.messages.any { message ->
            message.status == MmsStatus.SENDING ||
                message.status == MmsStatus.SENT ||
                message.status == MmsStatus.SEND_FAILED
        }
    ) {
        // A loaded receipt snapshot still raises a notice when it is partial or reports any error.
        when (receiptResult) {
            is ReceiptsUnavailable -> providerNotices.add(NoticeKind.MmsReceiptUnusable)
            is ReceiptsLoaded -> {
                val receiptSnapshot = receiptResult.value
                if (receiptSnapshot.partial || receiptSnapshot.errors.isNotEmpty()) {
                    providerNotices.add(NoticeKind.MmsMissingEnvelopeAddress)
                }
            }
        }
    }

    // The workflow states are keyed by MMS message id. An incomplete workflow result adds
    // MmsUseImage.
    val workflow = loadMmsWorkflowStates(mmsSnapshot)
    if (!workflow.complete) {
        providerNotices.add(NoticeKind.MmsUseImage)
    }

    // The context stays unresolved unless the thread lookup succeeded with a non-null value.
    // ThreadMissing and a failed lookup both leave it unresolved.
    var context: ConversationContext = UnresolvedConversationContext
    when (threadResult) {
        is ThreadFound -> {
            val thread = threadResult.value
            if (thread != null) {
                context = ResolvedConversationContext(thread)
            }
        }
        ThreadMissing, is ThreadLookupFailed -> Unit
    }

    // The builder supplies address formatting, MMS status mapping, issue descriptions, local dates
    // and the grouping test that are used below.
    val formatter = timelineBuilder
    val mmsWorkflowStates = workflow.statesByMessageId

    val messages = ArrayList<TimelineMessage>()
    // Drafts never arrive: the SMS store's thread query leaves them out.
    for (sms in smsMessages) {
        // Only RECEIVED counts as incoming. Every other listed state is treated as outgoing.
        val type = sms.state as SmsType
        val direction = when (type) {
            SmsType.RECEIVED -> MessageDirection.INCOMING
            SmsType.SENDING,
            SmsType.SENT,
            SmsType.DELIVERED,
            SmsType.FAILED,
            SmsType.DELIVERY_FAILED -> MessageDirection.OUTGOING
        }
        // Only received messages get a sender, and a blank address becomes null.
        val address = if (type == SmsType.RECEIVED) sms.address?.takeUnless { it.isBlank() } else null
        // SmsType is an alias of MessageStatus, so each outgoing state maps to itself and only
        // RECEIVED maps to null.
        val status = when (type) {
            SmsType.RECEIVED -> null
            SmsType.SENDING -> MessageStatus.SENDING
            SmsType.SENT -> MessageStatus.SENT
            SmsType.DELIVERED -> MessageStatus.DELIVERED
            SmsType.FAILED -> MessageStatus.FAILED
            SmsType.DELIVERY_FAILED -> MessageStatus.DELIVERY_FAILED
        }
        // The retry flag is set only for FAILED, not for DELIVERY_FAILED, and may be cleared after
        // the rows are built.
        messages.add(
            TimelineMessage(
                id = TimelineMessageId(TimelineTransport.SMS, sms.id),
                threadId = sms.threadId,
                timestampMillis = sms.timestampMillis,
                direction = direction,
                sender = address,
                participants = null,
                subject = null,
                text = sms.body,
                status = status,
                providerIssues = emptyList(),
                smsRetryAvailable = type == SmsType.FAILED,
            )
        )
    }

    // Provider issues that can be tied to a positive MMS id, grouped by that id.
    val issuesByMessage = (mmsSnapshot.issues +
        mmsSnapshot.messages.flatMap { it.displayIssues } +
        mmsSnapshot.unresolved.map { it.issue })
        .filter { issue ->
            val messageId = issue.messageId
            // Issues with a null, zero or negative id are dropped here. Of these, only ones from
            // mmsSnapshot.issues resurface later as the MmsUnusableMetadata notice; unattached
            // display or unresolved issues are not shown.
            messageId != null && messageId > 0L
        }
        .groupBy { issue -> requireNotNull(issue.messageId) }
    // These id sets prevent a message from being added twice and decide which issue groups need
    // their own placeholder row.
    val mmsIds = mmsSnapshot.messages.mapTo(HashSet()) { it.messageId }
    val unresolvedIds = mmsSnapshot.unresolved.mapTo(HashSet()) { it.messageId }

    for (message in mmsSnapshot.messages) {
        val issues = issuesByMessage[message.messageId] ?: emptyList()
        val messageId = message.messageId
        val workflowState = mmsWorkflowStates[messageId]
        val receiptState = receiptStates[messageId]
        val status = message.status
        // Only the three sending states count as outgoing. Every other status, download states
        // included, is treated as incoming.
        val direction = when (status) {
            MmsStatus.SENDING, MmsStatus.SENT, MmsStatus.SEND_FAILED -> MessageDirection.OUTGOING
            else -> MessageDirection.INCOMING
        }
        val sender = message.sender
        val address = if (sender != null && !sender.isBlank()) sender else null
        // Addresses are formatted for every MMS message, whatever its direction.
        val participants = formatter.formatAddresses(message.addresses)

        // A text/plain part adds text only when its data is inline text. Such a part with other
        // data adds neither text nor an attachment.
        val textParts = message.parts.mapNotNull { part ->
            val content = part.data
            if (part.contentType.equals("text/plain", ignoreCase = true) && content is MmsInlineText) content else null
        }
        val texts = textParts.mapNotNull { part -> part.text?.takeIf { it.isNotEmpty() } }
        val body = if (texts.isNotEmpty()) {
            // Non-empty texts are combined by boundDisplayText with the fixed arguments shown, and
            // the truncation flag is set if any source part was truncated. A blank result gives a
            // null body.
            boundDisplayText(texts, 2048, true, textParts.any { it.sourceTruncated }).text.takeUnless { it.isBlank() }
        } else {
            null
        }
        // The displayed status is derived from both the provider status and the workflow state for
        // this id.
        val messageStatus = formatter.mmsStatus(status, workflowState)

        // Every part except text/plain and application/smil (matched ignoring case) becomes an
        // attachment. Its name is the filename, else the name, with blank values skipped; name and
        // type are sanitized for display.
        val attachments = message.parts.mapNotNull { part ->
            val contentType = part.contentType
            if (!part.contentType.equals("text/plain", ignoreCase = true) &&
                !contentType.equals("application/smil", ignoreCase = true)
            ) {
                val name = part.filename?.takeUnless { it.isBlank() } ?: part.name?.takeUnless { it.isBlank() }
                val displayName = if (name != null) sanitizeDisplayText(name).text else null
                val displayType = sanitizeDisplayText(contentType)
                TimelineAttachment(part.sequence, part.id, displayType.text, displayName)
            } else {
                null
            }
        }
        // The same issue can arrive through more than one snapshot list, so duplicate descriptions
        // are removed.
        val providerIssues = issues.map { formatter.describeIssue(it) }.distinct()
        // An error code is shown only when the workflow state is a failure.
        val errorCode = (workflowState as? MmsWorkflowFailed)?.errorCode
        // Receipts are only meaningful for outgoing messages.
        val shownReceiptState = when (status) {
            MmsStatus.SENDING, MmsStatus.SENT, MmsStatus.SEND_FAILED -> receiptState
            else -> null
        }
        // The thread id is set only when the message's thread identity is KnownThread; otherwise
        // it is null.
        messages.add(
            TimelineMessage(
                id = TimelineMessageId(TimelineTransport.MMS, messageId),
                threadId = (message.threadIdentity as? KnownThread)?.threadId,
                timestampMillis = message.timestampMillis,
                direction = direction,
                sender = address,
                participants = participants,
                subject = null,
                text = body,
                status = messageStatus,
                attachments = attachments,
                providerIssues = providerIssues,
                smsRetryAvailable = false,
                errorCode = errorCode,
                mmsReceiptState = shownReceiptState,
            )
        )
    }

    // For each unresolved id only the first entry is kept, and ids that already have a full
    // message row are skipped.
    for (unresolved in mmsSnapshot.unresolved.distinctBy { it.messageId }) {
        if (mmsIds.contains(unresolved.messageId)) {
            continue
        }
        val messageId = unresolved.messageId
        val issues = issuesByMessage[messageId] ?: emptyList()
        val workflowState = mmsWorkflowStates[messageId]
        // An unresolved row was read without its addresses.
        val participants: String? = null
        // No provider status is known here, so the status comes from the workflow state alone.
        val messageStatus = formatter.mmsStatus(null, workflowState)
        val providerIssues = issues.map { formatter.describeIssue(it) }.distinct()
        val errorCode = (workflowState as? MmsWorkflowFailed)?.errorCode
        // An unresolved row has direction UNKNOWN and no sender or text, but it keeps its
        // timestamp and thread id.
        messages.add(
            TimelineMessage(
                id = TimelineMessageId(TimelineTransport.MMS, messageId),
                threadId = unresolved.threadId,
                timestampMillis = unresolved.timestampMillis,
                direction = MessageDirection.UNKNOWN,
                sender = null,
                participants = participants,
                subject = null,
                text = null,
                status = messageStatus,
                providerIssues = providerIssues,
                smsRetryAvailable = false,
                errorCode = errorCode,
            )
        )
    }

    // Issues whose message is not known to the provider at all.
    for ((messageId, issues) in issuesByMessage) {
        // A placeholder row is made for each issue group whose id matches no message. Its null
        // timestamp sorts it after every dated message.
        if (!mmsIds.contains(messageId) && !unresolvedIds.contains(messageId)) {
            val providerIssues = issues.map { formatter.describeIssue(it) }.distinct()
            messages.add(
                TimelineMessage(
                    id = TimelineMessageId(TimelineTransport.MMS, messageId),
                    threadId = null,
                    timestampMillis = null,
                    direction = MessageDirection.UNKNOWN,
                    sender = null,
                    participants = null,
                    subject = null,
                    text = null,
                    status = null,
                    providerIssues = providerIssues,
                    smsRetryAvailable = false,
                )
            )
        }
    }

    // Dated messages come first in ascending time, then undated ones. Ties are broken by source
    // and then by provider id, for example an SMS and an MMS at the same millisecond.
    val sorted = messages.sortedWith(
        compareBy<TimelineMessage> { it.timestampMillis == null }
            .thenBy { it.timestampMillis }
            .thenBy { it.id.source }
            .thenBy { it.id.providerId }
    )

    // rows and noticeRows are the same list. Notices are added first and message rows are appended
    // later, so notices always lead the timeline.
    var rows: List<TimelineRow> = ArrayList()
    val noticeRows = rows as ArrayList<TimelineRow>
    if (mmsSnapshot.truncated) {
        noticeRows.add(ProviderNotice(NoticeKind.MmsData))
    }
    // Only top-level snapshot issues are checked here, using the same positive-id test as the
    // grouping above.
    val unattachedIssues = mmsSnapshot.issues.filterNot { issue ->
        val messageId = issue.messageId
        messageId != null && messageId > 0L
    }
    if (unattachedIssues.isNotEmpty()) {
        noticeRows.add(ProviderNotice(NoticeKind.MmsUnusableMetadata))
    }
    // Sorting by ordinal gives a fixed notice order regardless of which check added each notice
    // first.
    for (notice in providerNotices.sortedBy { it.ordinal }) {
        noticeRows.add(ProviderNotice(notice))
    }

    val messageRows = ArrayList<TimelineRow>()
    // A header is added whenever the date changes. Undated messages add no header and leave
    // lastDate unchanged; for example, dates Mon, Mon, Tue give headers before the first and third
    // messages.
    var lastDate: LocalDate? = null
    for (index in sorted.indices) {
        val message = sorted[index]
        val timestamp = message.timestampMillis
        val date = if (timestamp != null) formatter.localDate(timestamp) else null
        if (date != null && date != lastDate) {
            messageRows.add(DateHeaderRow(date))
            lastDate = date
        }
        // Grouping compares neighbours in sorted order only; date headers are not considered.
        // Three grouped messages become FIRST, MIDDLE, LAST, and an ungrouped one becomes SINGLE.
        val joinsPrevious = index > 0 && formatter.isGrouped(sorted[index - 1], message)
        val joinsNext = index < sorted.lastIndex && formatter.isGrouped(message, sorted[index + 1])
        val position = when {
            !joinsPrevious && !joinsNext -> GroupPosition.SINGLE
            !joinsPrevious -> GroupPosition.FIRST
            !joinsNext -> GroupPosition.LAST
            else -> GroupPosition.MIDDLE
        }
        messageRows.add(MessageRow(message, position))
    }
    noticeRows.addAll(messageRows)

    // Without a recipient address a failed message cannot be resent.
    val resendAddress = (context as? ResolvedConversationContext)?.context?.recipients?.firstOrNull()?.address
    // smsRetryAvailable is true only for a failed SMS (FAILED). It is cleared when the thread is unresolved or
    // has no first recipient address.
    if (resendAddress == null) {
        // map builds a new list in which notice rows and date headers are unchanged and only
        // retryable message rows are copied with the flag cleared. The final timeline then wraps a
        // copy of this list.
        rows = rows.map { row ->
            val messageRow = row as? MessageRow
            if (messageRow != null && messageRow.message.smsRetryAvailable) {
                MessageRow(messageRow.message.copy(smsRetryAvailable = false), messageRow.groupPosition)
            } else {
                row
            }
        }
    }

    // smsMessages is the SMS store's thread list as read (it holds no drafts).
    ConversationLoaded(ConversationTimeline(ArrayList(rows), smsMessages, smsResult is SmsLoaded, context))
}
