/*
 * Holds the part signature a binary source is expected to carry.
 */
package app.mms2

data class BinarySignature(
    override val expectedSignature: PromotionPartSignature,
) : SignedSource {
    override fun toString(): String =
        "Binary(expectedSignature=$expectedSignature)"
}
