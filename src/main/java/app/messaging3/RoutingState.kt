/*
 * A RouteDecision case holding a MessageFailure, printed as Routing(reason=...).
 */
package app.messaging3

import app.draft.MessageFailure

internal data class RoutingState(val reason: MessageFailure) : RouteDecision {
  override fun toString(): String = "Routing(reason=$reason)"
}
