/*
 * Builds a send payload for one unsent outgoing MMS while holding the outgoing mutex, so two loads
 * never interleave. The header is found by its exact message ID and checked, then it must match
 * the caller's subscription and subject. Its address rows are then validated and must use charset
 * 106, and its parts are read in outgoing mode before the message is assembled.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

private suspend fun MmsStore.loadOutgoingMms(
    identity: OutgoingMmsProviderIdentity,
    subject: String,
    priority: Int,
    deliveryReport: Int,
    messageSize: Int,
    expiry: Int,
): OutgoingMmsSendPayload = outgoingMutex.withLock {
    val record = queryExactHeader(identity.messageId)
        ?: err(MessageNotFound(identity.messageId))

    queryMessageHeaderCheck(record)
    if (record.subscriptionId != identity.subscriptionId || record.subject != subject)
        err(MessageOperationRejected("load outgoing MMS by immutable provider identity", identity.messageId))
    validateUnsentOutgoing(record)

    val addresses = queryAddressRows(record, AddressQueryMode.EXACT_HEADER)
    validateAddresses(record, addresses)
    // 106 is the IANA MIBenum of UTF-8.
    for (address in addresses) {
        if (address.charset != 106)
            err(storageColumns(record.messageId, "charset", "Outgoing address charset is not canonical UTF-8"))
    }

    val parts = queryPartRows(record, PartQueryMode.OUTGOING)
    val message = buildOutgoingMessage(
        record,
        addresses,
        parts,
        priority,
        deliveryReport,
        messageSize,
        expiry,
    )
    // The total size is the sum of the byte lengths of every part's data.
    OutgoingMmsSendPayload(
        messageId = identity.messageId,
        subscriptionId = record.subscriptionId ?: error("Required value was null."),
        message = message,
        totalSizeBytes = message.parts.sumOf { it.data.copyOf().size.toLong() },
    )
}
