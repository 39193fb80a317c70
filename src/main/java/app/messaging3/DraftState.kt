/*
 * A RouteDecision case that holds a DraftError and prints as Draft(reason=...).
 */
package app.messaging3

import app.mms2.DraftError

internal data class DraftState(val reason: DraftError) : RouteDecision {
  override fun toString(): String = "Draft(reason=$reason)"
}
