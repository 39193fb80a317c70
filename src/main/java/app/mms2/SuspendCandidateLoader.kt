/*
 * Gathers a thread's candidate MMS messages in two passes under the shared MmsProviderStore.log
 * mutex. The first pass loads each header's addresses and validates them only when the snapshot is
 * complete. The second pass builds a subscription map from the complete address lists, then loads
 * each surviving header with its parts. A malformed-row failure in either pass turns that header
 * into an unresolved message with an issue, so each header ends up in at most one of the two
 * lists; any other failure propagates.
 */
package app.mms2

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class SuspendCandidateLoader(
    private val repository: MmsProviderStore,
    private val threadId: Long,
) {
    suspend fun load(): CandidateResult {
        MmsProviderStore.log.withLock {
            // The thread id goes first, followed by the fixed values as strings in this order.
            val page = repository.queryThreadPage(
                selectionArgs = arrayOf(
                    threadId.toString(),
                    "3",
                    "130",
                    "132",
                    "128",
                ),
            )

            val downloadCandidates = mutableListOf<MessageRecord>()
            val unresolvedMessages = mutableListOf<MmsUnresolvedMessage>()
            val displayIssues = page.issues.toMutableList()
            // This map is keyed by message id, and only headers whose address step succeeded get
            // an entry.
            val addressSnapshotMap = mutableMapOf<Long, DisplayAddressSnapshot>()
            // This list keeps page order, so a header that fails in the first pass never reaches
            // part loading.
            val headersWithResolvedDisplays = mutableListOf<MmsMessageHeaderSnapshot>()
            for (header in page.headers) {
                // Cancellation is checked before each address load; when cancelled, this throws
                // and the lock is released.
                currentCoroutineContext().ensureActive()
                try {
                    val messageId = header.messageId
                    val snapshot = repository.loadAddresses(messageId)
                    val addresses = snapshot.addresses
                    // Incomplete snapshots are stored without validation, and later they are left
                    // out of the subscription map.
                    if (snapshot.complete) {
                        repository.validateAddresses(
                            header = header,
                            addresses = addresses,
                        )
                    }
                    addressSnapshotMap[messageId] = DisplayAddressSnapshot(
                        addresses = addresses,
                        issues = snapshot.issues,
                        complete = snapshot.complete,
                    )
                    headersWithResolvedDisplays += header
                } catch (failure: InvalidDraftException) {
                    val malformedRow = failure.reason as? MmsMalformedProviderRow ?: throw failure
                    val textItem = malformedRow.toTextItem()
                    displayIssues += textItem
                    unresolvedMessages += MmsUnresolvedMessage(
                        messageId = header.messageId,
                        threadId = header.threadId,
                        messageType = header.messageType,
                        timestampMillis = try {
                            // Null or non-positive timestamps become null, and a timestampOf
                            // failure also yields null instead of breaking the loop.
                            header.timestampMillis
                                ?.takeIf { timestamp -> timestamp > 0L }
                                ?.let(MmsMessageHeaderSnapshot.Companion::timestampOf)
                        } catch (invalid: InvalidDraftException) {
                            null
                        },
                        subject = header.subject,
                        issue = textItem,
                    )
                }
            }
            // For example, header 10 with complete addresses and header 11 with incomplete ones
            // give a map holding only key 10, yet both headers still go through the second pass.
            val addressMap = mutableMapOf<Long, List<MmsAddress>>()
            for ((key, value) in addressSnapshotMap.filterValues { snapshot -> snapshot.complete }) {
                addressMap[key] = value.addresses
            }
            val subscriptionMap = repository.buildSubscriptionMap(
                headers = headersWithResolvedDisplays,
                addresses = addressMap,
            )
            // A single buffer created with 256 is reused for every message, which relies on the
            // loads running one after another.
            val bodyBuffer = BodyBuffer(256)
            for (header in headersWithResolvedDisplays) {
                try {
                    currentCoroutineContext().ensureActive()
                    // This cannot miss, because every header in headersWithResolvedDisplays was
                    // given an entry in the same try block.
                    val displayAddresses = addressSnapshotMap.getValue(header.messageId)
                    val message = repository.loadMessageWithParts(
                        header = header,
                        displayAddresses = displayAddresses,
                        subscriptionMap = subscriptionMap,
                        bodyBuffer = bodyBuffer,
                    )
                    // The message is added only after loadMessageWithParts returns, so a failure
                    // never leaves a partial candidate.
                    downloadCandidates += message
                    displayIssues += message.displayIssues
                } catch (failure: InvalidDraftException) {
                    val malformedRow = failure.reason as? MmsMalformedProviderRow ?: throw failure
                    val textItem = malformedRow.toTextItem()
                    displayIssues += textItem
                    // This builds the same fallback record as the first pass, including the
                    // null-timestamp handling.
                    unresolvedMessages += MmsUnresolvedMessage(
                        messageId = header.messageId,
                        threadId = header.threadId,
                        messageType = header.messageType,
                        timestampMillis = try {
                            header.timestampMillis
                                ?.takeIf { timestamp -> timestamp > 0L }
                                ?.let(MmsMessageHeaderSnapshot.Companion::timestampOf)
                        } catch (invalid: InvalidDraftException) {
                            null
                        },
                        subject = header.subject,
                        issue = textItem,
                    )
                }
            }
            // displayComplete reflects only the page query's completeness, not whether every
            // address snapshot was complete.
            return CandidateResult(
                candidates = downloadCandidates,
                unresolvedMessages = unresolvedMessages,
                displayIssues = displayIssues,
                displayComplete = page.complete,
            )
        }
    }
}
