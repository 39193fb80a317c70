/*
 * Wraps a prepared draft target as a successful reconciliation outcome. Equality and hash code
 * depend only on the wrapped value.
 */
package app.mms2

class Success(val value: PreparedMmsTextDraftTarget) : ReconciliationOutcome {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Success) return false
    if (value != other.value) return false
    return true
  }

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = "Success(value=$value)"
}
