package app.messaging3

import app.sms.PersistenceError as ProviderResult

internal data class SmsDraftState(val reason: ProviderResult) : RouteDecision {
  /**
   * Prints the short label SmsDraft instead of the class name.
   */
  override fun toString(): String = "SmsDraft(reason=$reason)"
}
