/*
 * A LeaseState case holding a TransferProof, printed as Released(proof=...).
 */
package app.messaging3

import app.composer.image.TransferProof

internal data class ReleasedLeaseState(val proof: TransferProof) : LeaseState {
  override fun toString(): String = "Released(proof=$proof)"
}
