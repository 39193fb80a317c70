/*
 * Bundles a send request with its provider message ID, subscription and part byte count.
 */
package app.mms2

import app.mms3.MmsSendRequest

internal data class OutgoingMmsSendPayload(
    val providerMessageId: Long,
    val subscriptionId: Int,
    val sendRequest: MmsSendRequest,
    val actualPartBytes: Long
)
