/*
 * Turns the owner's matchesSentState check into a predicate on an OutboxRow, with the expected
 * request, batch id and stage fixed at construction.
 */
package app.mms2

class DeferredCall(
    val owner: MmsProviderStore,
    val expected: OutgoingMmsConfirmationFinalizationRequest,
    val batchId: Long,
    val stage: Int,
) : (OutboxRow) -> Boolean {
    override fun invoke(after: OutboxRow): Boolean =
        owner.matchesSentState(
            candidate = after,
            expected = expected,
            batchId = batchId,
            stage = stage,
        )
}
