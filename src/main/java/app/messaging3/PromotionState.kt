/*
 * A RouteDecision case wrapping a DraftOutcome, printed as Promotion(result=...).
 */
package app.messaging3

import app.draft.DraftOutcome

internal data class PromotionState(val result: DraftOutcome) : RouteDecision {
  override fun toString(): String = "Promotion(result=$result)"
}
