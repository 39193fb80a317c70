/*
 * Pairs a lease reservation with an image descriptor as one store state; store returns the
 * reservation, and equality and hashing cover both fields.
 */
package app.composer.image

internal class BlobCommitted(reservation: LeaseReservation, public val descriptor: ImageDescriptor) :
  StoreAccessor {
  public val reservation: LeaseReservation = reservation

  init {
    // Construction fails with IllegalArgumentException if the descriptor was issued for a
    // different token than the reservation.
    require(descriptor.token == reservation.token)
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is BlobCommitted -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + descriptor.hashCode()
    return result
  }

  override fun toString(): String =
    "BlobCommitted" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ")"
}
