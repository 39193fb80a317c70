/*
 * Holds a bound reservation, its descriptor and a transfer plan as one store state. The
 * constructor ties the three together: a target binding, a shared token, and a plan whose
 * fingerprint matches the descriptor.
 */
package app.composer.image

internal class OutgoingTransferring(
  reservation: LeaseReservation,
  val descriptor: ImageDescriptor,
  val plan: TransferPlan,
) : StoreAccessor {
  val reservation: LeaseReservation = reservation

  init {
    require(reservation.targetBinding != null)
    require(descriptor.token == reservation.token)
    // The plan must describe this exact image: its fingerprint must equal one rebuilt from the
    // descriptor's length, SHA-256, width and height, so a plan for other bytes or dimensions
    // throws here.
    require(
      plan.imageFingerprint ==
        ComposerImageFingerprint(descriptor.lengthBytes, descriptor.sha256, descriptor.width, descriptor.height)
    )
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is OutgoingTransferring -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      plan != other.plan -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + descriptor.hashCode()
    result = 31 * result + plan.hashCode()
    return result
  }

  override fun toString(): String =
    "OutgoingTransferring" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ", " +
      "plan=" + plan +
      ")"
}
