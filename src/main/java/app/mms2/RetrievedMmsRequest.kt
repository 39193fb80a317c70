/*
 * Pairs a retrieved MMS with its notification message ID and the expected transaction ID.
 */
package app.mms2

import app.mms3.MmsRetrieveConf

internal data class RetrievedMmsRequest(
    val notificationMessageId: Long,
    val expectedTransactionId: String,
    val retrieveConf: MmsRetrieveConf
)
