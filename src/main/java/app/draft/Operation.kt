package app.draft

/**
 * One outgoing MMS operation as the journal keeps it. [key] is the stable operation token,
 * [attemptToken] the transport callback token of the current dispatch, [timestamp] the time of the
 * last change; [mmsMessageId] and [responseStatus] come from the M-Send.conf. Lists are ordered by [primaryOrder] (creation time), then [secondaryOrder] (the
 * provider message id).
 */
data class Operation(
    @JvmField val key: String,
    @JvmField val messageId: Long,
    @JvmField val threadId: Long,
    @JvmField val subscriptionId: Int,
    @JvmField val transactionId: String,
    @JvmField val state: DispatchState,
    @JvmField val attemptToken: String?,
    @JvmField val attempt: Int,
    @JvmField val createdAtMillis: Long,
    @JvmField val timestamp: Long,
    @JvmField val retryAtMillis: Long?,
    @JvmField val failure: String?,
    @JvmField val mmsMessageId: String? = null,
    @JvmField val responseStatus: Int? = null,
    @JvmField val mmsTextEvidence: MmsTextEvidence? = null,
) {
    @JvmField val primaryOrder: Long = createdAtMillis
    @JvmField val secondaryOrder: Long = messageId

    /** The stable operation token the operation's work runs under. */
    val operationToken: String get() = key

    /** The stable operation token, as the conversation screen names a reservation's token. */
    val token: String get() = key

    /** The operation's id in the journal, as OutgoingMmsProcessor names it. */
    val operationId: String get() = key

    /** The time of the last journal change, as OutgoingMmsProcessor names it. */
    val updatedAtMillis: Long get() = timestamp
}

/**
 * What an operation promoted from an MMS text draft recorded of it: the draft and the fingerprint of
 * the content it was promoted with, so the composer can tell whether it still shows that content.
 */
data class MmsTextEvidence(@JvmField val draft: MmsTextDraftRef, @JvmField val fingerprint: String)

/** The MMS text draft an operation was promoted from. */
data class MmsTextDraftRef(@JvmField val key: String)
