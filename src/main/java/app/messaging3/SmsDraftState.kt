/*
 * A RouteDecision case holding a PersistenceError, printed as SmsDraft(reason=...).
 */
package app.messaging3

import app.sms.PersistenceError

internal data class SmsDraftState(val reason: PersistenceError) : RouteDecision {
  override fun toString(): String = "SmsDraft(reason=$reason)"
}
