/*
 * Pairs a revision with a body digest and its update time, and rejects update times below 1000 ms.
 */
package app.composer.image

internal data class ComposerImageConfirmation(
    val revision: ComposerImageRevision,
    val bodySha256: BodySha256,
    val updatedAtMillis: Long,
) {
    init { require(updatedAtMillis >= 1000L) }
    /**
     * Prints every field, including the nested revision's own string form.
     */
    override fun toString() =
        "ComposerImageProviderTextOnlyConfirmation(" +
            "revision=$revision, bodySha256=$bodySha256, updatedAtMillis=$updatedAtMillis)"
}
