/*
 * Records an outgoing transfer after release: the reservation, already rekeyed to a released
 * owner, plus the source owner, the transfer proof and the release time, all four compared in
 * equality. reservationTransfer returns LeaseConflict for this state instead of moving it.
 */
package app.composer.image

internal class OutgoingReleased(
  reservation: LeaseReservation,
  public val sourceOwnerKey: LeaseOwner,
  public val proof: TransferProof,
  public val releasedAtMillis: Long,
) : StoreAccessor {
  public val reservation: LeaseReservation = reservation

  init {
    // Only a bound reservation with a positive release time is accepted.
    require(reservation.targetBinding != null)
    require(releasedAtMillis > 0)
    require(sourceOwnerKey != reservation.ownerKey)
    // The owner must be exactly the key ImageOwnerKeys.releasedOwner derives from the source owner
    // and the token; the check above also keeps it distinct from the source owner.
    require(reservation.ownerKey == ImageOwnerKeys.releasedOwner(sourceOwnerKey, reservation.token))
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is OutgoingReleased -> false
      reservation != other.reservation -> false
      sourceOwnerKey != other.sourceOwnerKey -> false
      proof != other.proof -> false
      releasedAtMillis != other.releasedAtMillis -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + sourceOwnerKey.hashCode()
    result = 31 * result + proof.hashCode()
    result = 31 * result + releasedAtMillis.hashCode()
    return result
  }

  override fun toString(): String =
    "OutgoingReleased" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "sourceOwnerKey=" + sourceOwnerKey +
      ", " +
      "proof=" + proof +
      ", " +
      "releasedAtMillis=" + releasedAtMillis +
      ")"
}
