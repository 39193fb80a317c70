/*
 * Wraps a part signature as a signed source. Equality and hash code depend only on the signature,
 * and the string form carries the label Inline.
 */
package app.mms2

class InlineBinary(private val signature: PromotionPartSignature) : SignedSource {
  override fun getSignature(): PromotionPartSignature = signature

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is InlineBinary) return false
    if (signature != other.signature) return false
    return true
  }

  override fun hashCode(): Int = signature.hashCode()

  override fun toString(): String = "Inline(signature=$signature)"
}
