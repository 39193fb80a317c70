package app.mms

import app.mms3.MmsTransactionId

/**
 * retrieveTransactionIdValue may be null when no transaction id is recorded.
 */
data class Retrieved(override val expectedRevision: Long, val messageId: Long, val retrieveTransactionIdValue: MmsTransactionId?) : RevisionBoundOutcome
