/*
 * Public pair of an operation token and a manifest digest.
 */
package app.composer.image

data class OutgoingProofFields(
    val operationToken: OperationToken,
    val manifestDigest: ManifestDigest,
)
