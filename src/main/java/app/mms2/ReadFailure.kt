/*
 * Wraps a failure reason as a read outcome. Two instances are equal when their reasons are equal,
 * and the string form is Failure(reason=...).
 */
package app.mms2

class ReadFailure(val reason: FailureResult) : ReadOutcome {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ReadFailure) return false
    if (reason != other.reason) return false
    return true
  }

  override fun hashCode(): Int = reason.hashCode()

  override fun toString(): String = "Failure(reason=$reason)"
}
