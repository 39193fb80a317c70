/*
 * Wraps a part signature as a PartResult, printed as Part(signature=…).
 */
package app.mms2

internal data class SignedPart(
    val signature: PromotionPartSignature
) : PartResult {
    override fun toString(): String = "Part(signature=$signature)"
}
