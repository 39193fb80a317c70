/*
 * Records a confirmed removal: the reservation, an optional descriptor and the removal proof.
 * Equality and hashing include the nullable descriptor, which hashes as 0 when absent.
 */
package app.composer.image

internal class RemovalConfirmed(
  reservation: LeaseReservation,
  public val descriptor: ImageDescriptor?,
  public val proof: RemovalProof,
) : StoreAccessor {
  public val reservation: LeaseReservation = reservation

  init {
    // A descriptor may be omitted, but when present it must carry the reservation's token.
    if (descriptor != null) require(descriptor.token == reservation.token)
    // An unbound reservation is accepted only with CallbackIdentity proof; every other proof needs
    // a target binding.
    require(proof == RemovalProof.CallbackIdentity || reservation.targetBinding != null)
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is RemovalConfirmed -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      proof != other.proof -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + (descriptor?.hashCode() ?: 0)
    result = 31 * result + proof.hashCode()
    return result
  }

  override fun toString(): String =
    "RemovalConfirmed" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ", " +
      "proof=" + proof +
      ")"
}
