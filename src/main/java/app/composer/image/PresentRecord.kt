/*
 * Records a present message revision with its body digest and optional image fingerprint.
 */
package app.composer.image

internal data class PresentRecord(
    val revision: ComposerImageRevision,
    val updatedAtMillis: Long,
    val bodySha256: BodySha256,
    val imageFingerprint: ComposerImageFingerprint?,
) : ProviderSource {
    init {
        // The time must be whole seconds: 2000 passes, while 1500 or 999 throws.
        require(
            updatedAtMillis >= 1000L &&
                updatedAtMillis % 1000L == 0L,
        )
    }

    override fun toString() =
        "Present(revision=$revision, updatedAtMillis=$updatedAtMillis, " +
            "bodySha256=$bodySha256, imageFingerprint=$imageFingerprint)"
}
