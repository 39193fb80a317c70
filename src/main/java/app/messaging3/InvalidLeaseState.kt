/*
 * A LeaseResult case holding a DraftInvalidInput and printing as Invalid(reason=...).
 */
package app.messaging3

import app.mms2.DraftInvalidInput

internal data class InvalidLeaseState(val reason: DraftInvalidInput) : LeaseResult {
  override fun toString(): String = "Invalid(reason=$reason)"
}
