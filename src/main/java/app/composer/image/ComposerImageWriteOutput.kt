/*
 * Records when a write happened and under which transaction, and compares two outputs by both
 * values.
 */
package app.composer.image

internal class ComposerImageWriteOutput(
    val updatedAtMillis: Long,
    val transactionId: ComposerImageTransactionId,
) {
    /**
     * Update times below 1000 ms throw IllegalArgumentException.
     */
    init { require(updatedAtMillis >= 1000L) }

    /**
     * Two outputs match only when both the transaction id and the time match.
     */
    override fun equals(other: Any?) = this === other ||
        other is ComposerImageWriteOutput &&
        transactionId == other.transactionId &&
        updatedAtMillis == other.updatedAtMillis

    /**
     * Mixes both fields so that outputs equal under equals give the same hash.
     */
    override fun hashCode() = 31 * transactionId.hashCode() + updatedAtMillis.hashCode()

    override fun toString() =
        "ComposerImageProviderWriteOutput(" +
            "transactionId=$transactionId, updatedAtMillis=$updatedAtMillis)"
}
