/*
 * Wraps invalid draft input as a failed reconciliation outcome. It prints as Failure(reason=...),
 * the same way ReadFailure prints.
 */
package app.mms2

class WriteFailure(val reason: DraftInvalidInput) : ReconciliationOutcome {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WriteFailure) return false
    if (reason != other.reason) return false
    return true
  }

  override fun hashCode(): Int = reason.hashCode()

  override fun toString(): String = "Failure(reason=$reason)"
}
