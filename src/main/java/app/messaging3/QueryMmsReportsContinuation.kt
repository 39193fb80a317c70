/*
 * Wraps the MMS report query in the thread repository's safeQuery, guarded by a check on the
 * timeout.
 */
package app.messaging3

import app.mms.receipts.FailureResult
import app.mms.receipts.InvalidThreadIdInput
import app.mms.receipts.MmsReportBuilder
import app.mms.receipts.ReceiptResult

/**
 * Queries the MMS reports; a non-positive [timeoutMillis] fails without querying.
 */
internal suspend fun ConversationRepository.queryMmsReports(timeoutMillis: Long): ReceiptResult =
    if (timeoutMillis <= 0L) {
        // A timeout of 0 or below returns this failure and never touches threadRepository.
        FailureResult(InvalidThreadIdInput())
    } else {
        threadRepository.safeQuery("query MMS reports", MmsReportBuilder(threadRepository, timeoutMillis))
    }
