/*
 * Builds a per-thread summary of MMS delivery and read receipts. It reads up to 128 report rows
 * for the thread and validates each one. It then resolves the parties the report names, matches
 * the report to one sent original by message id and subscription, and checks those parties against
 * the original's non-sender recipients. Accepted events are grouped by the original's row id and
 * counted into one MmsReceiptState per original, while rejected rows become issues. Original
 * lookups and recipient sets are cached for one build call, and build must run in a coroutine
 * because it checks for cancellation on each row.
 */
package app.mms.receipts

import android.provider.Telephony
import android.provider.Telephony.Mms
import app.mms.codes.deliveryStatusFromWire
import app.mms.codes.readStatusFromWire
import app.provider.TypedColumn as ActionColumn
import app.mms.status.MessageDeliveryStatus
import app.mms.status.MessageReadStatus
import app.mms2.AddressHeaderField
import app.mms2.AddressSource
import app.mms2.MmsAddress
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Keeps no state between build calls: every list, map and cache lives inside build, so one
 * instance can be built again for a fresh snapshot.
 */
internal class MmsReportBuilder(
    private val loader: MmsAddressLoader,
    private val threadId: Long,
) {
    /**
     * Throws WrappedInputError when the platform check fails or a query returns a null cursor; a
     * row that fails validation is recorded as an issue and processing moves on.
     */
    suspend fun build(): MessageSnapshot {
        // 134 = delivery report, 136 = read report
        val selectionArgs = arrayOf(
            threadId.toString(),
            "134",
            "136",
        )
        if (!loader.mmsHelper.hasExpectedStatus()) {
            throw WrappedInputError(PlatformUnavailable)
        }
        // Newest ids come first, and the limit of 129 lets the loop accept 128 rows while the
        // extra row only signals that older reports were left out.
        val cursor = loader.contentResolver.query(
            Mms.CONTENT_URI,
            MmsRowParser.messageProjection,
            "thread_id = ? AND m_type IN (?, ?)",
            selectionArgs,
            "_id DESC LIMIT 129",
        ) ?: throw WrappedInputError(NullCursor)
        val report = mutableListOf<MmsReportControlHeader>()
        val rowIssues = mutableListOf<MmsReportRowIssue>()
        var truncated = false
        cursor.use {
            val reader = ReceiptRowReader(cursor)
            var accepted = 0
            while (it.moveToNext()) {
                // Example: with 129 matching rows, 128 are read and the 129th sets truncated
                // without being parsed.
                if (accepted == 128) {
                    truncated = true
                    break
                }
                // The count rises before parsing, so malformed rows also use up the 128 slots.
                accepted++
                try {
                    report += reader.readRow(cursor)
                } catch (error: MalformedReportException) {
                    // A parse failure keeps the row id carried by the exception, has no original
                    // id, and the row is dropped from further checks.
                    rowIssues += MmsReportRowIssue(error.rowId, null, error.errorCode)
                }
            }
        }
        val issues = rowIssues.toMutableList()
        // Keyed by the original's row id; a linked map keeps first-insert order, which with the
        // newest-first query follows each original's newest accepted report.
        val eventsByReport = linkedMapOf<Long, MutableList<MmsReceiptEvent>>()
        // An empty set marks an original whose recipients could not be resolved, so it is not
        // queried again and its reports are rejected.
        val reportAddressesByReportId = linkedMapOf<Long, Set<String>>()
        // The subscription id is part of the key, so the same message id on two subscriptions is
        // looked up separately.
        val originalQueryCache = hashMapOf<OriginalLookupKey, OriginalQuery>()

        report.forEach { row ->
            coroutineContext.ensureActive()
            val expectedThreadId = row.threadId
            if (expectedThreadId <= 0 || row.messageBox != Telephony.Mms.MESSAGE_BOX_INBOX) {
                issues += MmsAddressLoader.toReceiptRecord(row, ReceiptErrorCode.MALFORMED_REPORT_ROW, null)
                return@forEach
            }
            // MMS version 1.x
            if (row.mmsVersion !in 16 until 32) {
                // A version below 16 or of 32 and above ends up here.
                issues += MmsAddressLoader.toReceiptRecord(row, ReceiptErrorCode.MALFORMED_REPORT_ROW, null)
                return@forEach
            }
            // Any type other than 134 takes the read branch, and that branch then requires exactly
            // 136.
            val delivery = row.messageType == 134
            // A report must carry exactly one kind of status that maps to a known value; for
            // example, a delivery report that also has a read status is malformed.
            val valid = if (delivery) {
                row.deliveryStatus != null &&
                    deliveryStatusFromWire(row.deliveryStatus) != null &&
                    row.readStatus == null
            } else {
                row.messageType == 136 &&
                    row.readStatus != null &&
                    readStatusFromWire(row.readStatus) != null &&
                    row.deliveryStatus == null
            }
            if (!valid) {
                issues += MmsAddressLoader.toReceiptRecord(row, ReceiptErrorCode.MALFORMED_REPORT_ROW, null)
                return@forEach
            }
            // A missing subscription id is passed as -1.
            val addresses = loader.queryAddresses(
                row.id,
                row.subscriptionId ?: -1,
                AddressSource.EXACT_HEADER,
            )
            if (addresses == null) {
                issues += MmsAddressLoader.toReceiptRecord(row, ReceiptErrorCode.REPORT_ADDRESSES_INVALID, null)
                return@forEach
            }
            // candidates picks the parties by report type, and addressSet turns them into distinct
            // strings; a null from either step gives REPORT_PARTY_UNRESOLVED.
            val parties = addressSet(candidates(row.messageType, addresses))
            if (parties == null) {
                issues += MmsAddressLoader.toReceiptRecord(row, ReceiptErrorCode.REPORT_PARTY_UNRESOLVED, null)
                return@forEach
            }

            val lookupKey = OriginalLookupKey(row.messageId, row.subscriptionId)
            // Results that cannot be used are cached too, so every report pointing at a malformed
            // original is rejected without another query.
            val original = originalQueryCache.getOrPut(lookupKey) {
                queryOriginal(row.messageId, row.subscriptionId)
            }
            // singleOrNull gives null for zero or two matches, so an ambiguous message id is
            // rejected just like a missing one.
            val originalRow = original.headers.singleOrNull()
            // The match must be a sent message in this builder's own thread, not just any row with
            // the same id.
            if (original.malformed ||
                originalRow == null ||
                originalRow.threadId != threadId ||
                originalRow.messageBox != Telephony.Mms.MESSAGE_BOX_SENT
            ) {
                issues += MmsAddressLoader.toReceiptRecord(
                    row,
                    ReceiptErrorCode.ORIGINAL_MATCH_UNAVAILABLE,
                    null,
                )
                return@forEach
            }
            val originalReportId = originalRow.id
            // Runs once per original and allows legacy address sources; a null result or one made
            // only of FROM entries is stored as an empty set.
            if (originalReportId !in reportAddressesByReportId) {
                val originalAddresses = loader.queryAddresses(
                    originalReportId,
                    originalRow.subscriptionId ?: -1,
                    AddressSource.HEADER_OR_LEGACY_NEUTRAL,
                )
                reportAddressesByReportId[originalReportId] =
                    nonFromSet(originalAddresses) ?: emptySet()
            }
            val originalReportAddresses = reportAddressesByReportId.getValue(originalReportId)
            // Every party must be a recipient of the original; for example, a read report from a
            // number missing from the original's recipients is rejected with the original's id
            // attached.
            if (originalReportAddresses.isEmpty() || !originalReportAddresses.containsAll(parties)) {
                issues += MmsAddressLoader.toReceiptRecord(
                    row,
                    ReceiptErrorCode.REPORT_PARTY_NOT_IN_ORIGINAL,
                    originalReportId,
                )
                return@forEach
            }

            val deliveryStatus = row.deliveryStatus?.let(::deliveryStatusFromWire)
            val readStatus = row.readStatus?.let(::readStatusFromWire)
            // Adds one event per party, so a delivery report naming two recipients adds two events
            // that share the row id, time and status.
            eventsByReport.getOrPut(originalReportId) { mutableListOf() } += parties.map { party ->
                MmsReceiptEvent(row.id, party, row.dateEpochSeconds, deliveryStatus, readStatus)
            }
        }

        val byReport = linkedMapOf<Long, MmsReceiptState>()
        eventsByReport.forEach { (originalReportId, events) ->
            val expected = reportAddressesByReportId[originalReportId].orEmpty()
            if (expected.isEmpty()) return@forEach
            val sameReport = events.sortedWith(ReceiptOrdering.timeline)
            // associateBy keeps the last event for each key, so each party is counted once, with
            // the status that sorts last in ReceiptOrdering.timeline.
            val visibleDeliveries = sameReport.filter { it.party in expected && it.deliveryStatus != null }
                .associateBy { it.party }
            val visibleReads = sameReport.filter { it.party in expected && it.readStatus != null }
                .associateBy { it.party }
            if (visibleDeliveries.isEmpty() && visibleReads.isEmpty()) return@forEach
            // Forwarded counts as pending and the four failure kinds count as failed; checkNotNull
            // holds because the filter kept only events that have a delivery status.
            val delivered = visibleDeliveries.values.groupingBy {
                when (checkNotNull(it.deliveryStatus)) {
                    MessageDeliveryStatus.DELIVERED, MessageDeliveryStatus.DELIVERED_NO_DETAIL ->
                        SubscriptionsError.DELIVERED
                    MessageDeliveryStatus.FORWARDED, MessageDeliveryStatus.FORWARDED_NO_DETAIL ->
                        SubscriptionsError.PENDING
                    MessageDeliveryStatus.PERMANENT_FAILURE,
                    MessageDeliveryStatus.TEMPORARY_FAILURE,
                    MessageDeliveryStatus.REJECTED,
                    MessageDeliveryStatus.EXPIRED,
                    -> SubscriptionsError.FAILED
                }
            }.eachCount()
            // visibleReads.size counts every party with a read report, while the later arguments
            // pick out only READ and DELETED_WITHOUT_BEING_READ.
            val read = visibleReads.values.groupingBy { checkNotNull(it.readStatus) }.eachCount()
            // Example: 3 expected, one DELIVERED and one EXPIRED report give deliveryReports 2,
            // delivered 1, failed 1, pending 0.
            // MmsReceiptState is Java: its arguments go by position, failed before pending.
            byReport[originalReportId] = MmsReceiptState(
                expected.size,
                visibleDeliveries.size,
                delivered[SubscriptionsError.DELIVERED] ?: 0,
                delivered[SubscriptionsError.FAILED] ?: 0,
                delivered[SubscriptionsError.PENDING] ?: 0,
                visibleReads.size,
                read[MessageReadStatus.READ] ?: 0,
                read[MessageReadStatus.DELETED_WITHOUT_BEING_READ] ?: 0,
            )
        }

        // Added after all row issues, with no ids, so it is always the last issue.
        if (truncated) {
            issues += MmsReportRowIssue(null, null, ReceiptErrorCode.REPORT_HISTORY_TRUNCATED)
        }
        // The copy means the snapshot does not share the builder's mutable list.
        return MessageSnapshot(byReport, ArrayList(issues), truncated)
    }

    /**
     * Finds sent requests with this message id, and with this subscription when one is given,
     * reading at most two rows so that a second match is visible to the caller.
     */
    private fun queryOriginal(messageId: String, subscriptionId: Int?): OriginalQuery {
        if (!loader.mmsHelper.hasExpectedStatus()) {
            throw WrappedInputError(PlatformUnavailable)
        }
        val where = buildString {
            append("m_id = ? AND m_type = ?")
            // With a null subscription id this filter is left out, and originals on any
            // subscription can match.
            if (subscriptionId != null) append(" AND sub_id = ?")
        }
        val args = buildList {
            add(messageId)
            // 128 = the sent request
            add("128")
            subscriptionId?.let { add(it.toString()) }
        }.toTypedArray()
        val cursor = loader.contentResolver.query(
            Mms.CONTENT_URI,
            MmsRowParser.headerProjection,
            where,
            args,
            "_id ASC LIMIT 2",
        ) ?: throw WrappedInputError(NullCursor)
        return cursor.use {
            val idCol = MmsRowParser.columnIndex(cursor, Mms._ID)
            val threadCol = MmsRowParser.columnIndex(cursor, Mms.THREAD_ID)
            val typeCol = MmsRowParser.columnIndex(cursor, Mms.MESSAGE_TYPE)
            val boxCol = MmsRowParser.columnIndex(cursor, Mms.MESSAGE_BOX)
            val subIdCol = MmsRowParser.columnIndex(cursor, Mms.SUBSCRIPTION_ID)
            val internalCol = ActionColumn(cursor, "jenna_action_message_id", 4)
            val rows = mutableListOf<MmsReportOriginalHeader>()
            var malformed = false
            var accepted = 0
            while (
                it.moveToNext() &&
                accepted < 2
            ) {
                accepted++
                val header = try {
                    val rowId = MmsRowParser.readPositiveLong(it, idCol, null)
                    MmsReportOriginalHeader(
                        id = rowId,
                        threadId = MmsRowParser.readPositiveLong(it, threadCol, rowId),
                        messageType = MmsRowParser.readInt(it, typeCol, rowId),
                        messageBox = MmsRowParser.readOptionalInt(it, boxCol, rowId),
                        subscriptionId = MmsRowParser.readOptionalNonNegativeInt(it, subIdCol, rowId),
                        messageId = MmsRowParser.readNonBlankText(it, internalCol, rowId),
                    )
                } catch (error: MalformedReportException) {
                    // An unreadable row marks the whole result malformed and is skipped, so build
                    // rejects every report that points at this original.
                    malformed = true
                    continue
                }
                // The id and subscription read back are checked again, and a mismatch also marks
                // the result malformed.
                if (header.messageId == messageId &&
                    (subscriptionId == null || header.subscriptionId == subscriptionId)
                ) {
                    rows += header
                } else {
                    malformed = true
                }
            }
            OriginalQuery(rows, malformed)
        }
    }

    /**
     * A read report needs exactly one FROM, at least one TO and no other roles, and its party is
     * the FROM address; a delivery report must be non-empty and all TO, and every address is a
     * party. Other types give null.
     */
    private fun candidates(messageType: Int, addresses: List<MmsAddress>): List<MmsAddress>? =
        when (messageType) {
            136 -> {
                val fromCount = addresses.count { it.role == AddressHeaderField.FROM }
                if (
                    fromCount != 1 ||
                    addresses.none { it.role == AddressHeaderField.TO } ||
                    addresses.any {
                        it.role != AddressHeaderField.FROM && it.role != AddressHeaderField.TO
                    }
                ) null else addresses.filter { it.role == AddressHeaderField.FROM }
            }
            134 ->
                addresses.takeIf {
                    it.isNotEmpty() && it.all { address -> address.role == AddressHeaderField.TO }
                }
            else -> null
        }

    /**
     * Returns null for a null or empty list, a missing address or a repeated one; for example, two
     * TO entries with the same number give null.
     */
    private fun addressSet(addresses: List<MmsAddress>?): Set<String>? {
        val lookup = linkedSetOf<String>()
        addresses?.forEach { address ->
            val value = address.address ?: return null
            if (!lookup.add(value)) return null
        }
        return lookup.takeIf { it.isNotEmpty() }
    }

    /**
     * Skips FROM entries and merges duplicates, unlike addressSet; a missing address on any other
     * entry makes the result null, and so does having nothing left.
     */
    private fun nonFromSet(addresses: List<MmsAddress>?): Set<String>? {
        val lookup = linkedSetOf<String>()
        addresses?.forEach { address ->
            if (address.role == AddressHeaderField.FROM) return@forEach
            val value = address.address ?: return null
            lookup += value
        }
        return lookup.takeIf { it.isNotEmpty() }
    }
}

/**
 * build accepts an original only when malformed is false and headers holds exactly one row.
 */
private data class OriginalQuery(
    val headers: List<MmsReportOriginalHeader>,
    val malformed: Boolean,
)
