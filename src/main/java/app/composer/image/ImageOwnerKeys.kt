/*
 * Derives lease owner keys for composer images through OwnerKeyDerivation, each under its own flow
 * kind so that keys made for different purposes stay apart. Fixed and released owners throw when
 * derivation fails, while targetBinding reports bad input as result values.
 */
package app.composer.image

internal object ImageOwnerKeys {
    val incomingShareOwner: LeaseOwnerKey =
        staticOwner(domainTag = "incoming-share-owner", input = "v1")

    /**
     * The key covers both the thread and the recipient fingerprint, so the same recipients in
     * another thread get a different owner.
     */
    fun conversationOwner(binding: LeaseTargetBinding): LeaseOwnerKey =
        staticOwner(
            domainTag = "conversation-owner",
            input = "${binding.threadId}:${binding.recipientsFingerprint.value}",
        )

    fun targetBinding(
        threadId: Long,
        exactSortedRecipients: List<String>,
    ): TargetBindingResult {
        // Requires a positive thread id and 2 to 128 recipients that are already in ascending
        // order and have no duplicates. For example, [b, a] or [a, a] gives NoTargetResult instead
        // of being sorted here.
        if (
            threadId <= 0L ||
            exactSortedRecipients.size !in 2..128 ||
            exactSortedRecipients != exactSortedRecipients.sorted() ||
            exactSortedRecipients.toSet().size != exactSortedRecipients.size
        ) {
            return NoTargetResult
        }
        // The thread id goes first in the derivation input, so the fingerprint depends on it as
        // well as on the recipients.
        return when (
            val derived = OwnerKeyDerivation.deriveOwnerKey(
                flowKind = "target-binding",
                canonicalRecipients = listOf(threadId.toString()) +
                    exactSortedRecipients,
            )
        ) {
            is DerivedOwnerState -> DerivedBinding(
                LeaseTargetBinding(
                    threadId = threadId,
                    recipientsFingerprint = ComposerImageRecipientSetFingerprint(
                        HexUtils.bytesToHex(derived.ownerKey.toBytes()),
                    ),
                ),
            )
            InvalidRecipientFailure -> InvalidRecipientsResult
            TooManyRecipientsFailure,
            TooLargeFailure,
            ->
                TooLargeResult
            // The flow kind here is a constant, so this failure is treated as a programming error.
            InvalidFlowKindFailure -> {
                throw IllegalStateException("Static target-binding domain is invalid")
            }
        }
    }

    /**
     * Keyed on both the source owner and the token, so each released image gets its own owner.
     */
    fun releasedOwner(
        sourceOwnerKey: LeaseOwnerKey,
        imageToken: ComposerImageToken,
    ): LeaseOwnerKey =
        when (
            val derived = OwnerKeyDerivation.deriveOwnerKey(
                flowKind = "outgoing-released-owner",
                canonicalRecipients = listOf(sourceOwnerKey.value, imageToken.value),
            )
        ) {
            is DerivedOwnerState -> derived.ownerKey
            else ->
                error(
                    "Outgoing composer-image receipt identity is invalid: $derived",
                )
        }

    private fun staticOwner(domainTag: String, input: String): LeaseOwnerKey =
        when (
            val derived = OwnerKeyDerivation.deriveOwnerKey(
                flowKind = domainTag,
                canonicalRecipients = listOf(input),
            )
        ) {
            is DerivedOwnerState -> derived.ownerKey
            else ->
                error(
                    "Static composer-image owner identity is invalid: $derived",
                )
        }
}
