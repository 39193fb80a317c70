/*
 * Bundles a staged PDU with a notification message id, a subscription id and an optional location
 * URL.
 */
package app.mms

import mms.staging.StagedMmsPdu

data class IncomingMmsProtocolSubmissionRequest(
    val stagedPdu: StagedMmsPdu,
    val notificationMessageId: Long,
    val subscriptionId: Int,
    val locationUrl: String?,
)
