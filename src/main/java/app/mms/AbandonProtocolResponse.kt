/*
 * Pairs an expected revision with the stage that failed, and equality, hashing and text use
 * exactly these two values.
 */
package app.mms

class AbandonProtocolResponse(
  override val expectedRevision: Long,
  val failure: OperationStage,
) : RevisionBoundOutcome {
  override fun toString(): String = "AbandonProtocolResponse(" +
      "expectedRevision=${expectedRevision}, " +
      "failure=${failure})"

  /**
   * A revision of 2 hashes to 2, so the result is 62 plus the failure's hash.
   */
  override fun hashCode(): Int {
    return expectedRevision.hashCode() * 31 + failure.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AbandonProtocolResponse) return false
    if (expectedRevision != other.expectedRevision) return false
    if (failure != other.failure) return false
    return true
  }
}
