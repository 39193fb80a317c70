/*
 * Pairs a protocol response request with its staged PDU.
 */
package app.mms

import mms.staging.StagedMmsPdu

internal data class PreparedIncomingMmsProtocolResponse(
    val request: IncomingMmsProtocolResponseRequest,
    val stagedPdu: StagedMmsPdu,
)
