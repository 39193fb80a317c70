/*
 * Holds a bound reservation, its image descriptor and a transfer proof as one store state. The
 * constructor requires a target binding and a descriptor for the same token, and equality and hash
 * code cover all three fields.
 */
package app.composer.image

internal class OutgoingTransferred(
  reservation: LeaseReservation,
  public val descriptor: ImageDescriptor,
  public val proof: TransferProof,
) : StoreAccessor {
  public val reservation: LeaseReservation = reservation

  init {
    // Construction fails with IllegalArgumentException when the reservation has no target binding.
    require(reservation.targetBinding != null)
    require(descriptor.token == reservation.token)
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is OutgoingTransferred -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      proof != other.proof -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + descriptor.hashCode()
    result = 31 * result + proof.hashCode()
    return result
  }

  override fun toString(): String =
    "OutgoingTransferred" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ", " +
      "proof=" + proof +
      ")"
}
