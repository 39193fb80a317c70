/*
 * Failure detail holding the main failure of a rollback and the failures hit while cleaning up
 * after it; equality compares both, with the cleanup list compared in order.
 */
package app.mms

internal class DurabilityRollback(
  val primary: FailureDetail,
  val cleanupFailures: List<FailureDetail>,
) : FailureDetail {
  /**
   * No field backs the provider failure, so the text always prints it as null.
   */
  override fun toString(): String = "DurabilityRollback(" +
      "primary=${primary}, " +
      "providerFailure=null, " +
      "cleanupFailures=${cleanupFailures})"

  override fun hashCode(): Int {
    // The always-null provider failure sits between both fields and adds 0.
    return primary.hashCode() * 961 + cleanupFailures.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DurabilityRollback) return false
    if (primary != other.primary) return false
    if (cleanupFailures != other.cleanupFailures) return false
    return true
  }
}
