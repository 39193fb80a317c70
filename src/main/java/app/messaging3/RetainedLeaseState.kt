/*
 * A LeaseState case pairing a StoreAccessor, printed as state, with its RetainReason.
 */
package app.messaging3

import app.composer.image.StoreAccessor

internal data class RetainedLeaseState(
  val state: StoreAccessor,
  val reason: RetainReason,
) : LeaseState {
  override fun toString(): String = "Retained(state=$state, reason=$reason)"
}
