/*
 * Records an adopted image: the bound reservation, its descriptor, the body hash, the revision and
 * the update time. The constructor checks the binding, the token match and that the timestamp is
 * whole seconds; all five fields take part in equality and hashing.
 */
package app.composer.image

internal class ProviderAdopted(
  reservation: LeaseReservation,
  val descriptor: ImageDescriptor,
  val bodySha256: BodySha256,
  val revision: ComposerImageRevision,
  val updatedAtMillis: Long,
) : StoreAccessor {
  val reservation: LeaseReservation = reservation

  init {
    require(reservation.targetBinding != null)
    require(descriptor.token == reservation.token)
    // updatedAtMillis must be at least one second and a whole number of seconds: 5_000 passes,
    // while 5_500 fails on the remainder and 0 fails on the lower bound.
    require(updatedAtMillis >= 1_000L && updatedAtMillis % 1_000L == 0L)
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is ProviderAdopted -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      bodySha256 != other.bodySha256 -> false
      revision != other.revision -> false
      updatedAtMillis != other.updatedAtMillis -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + descriptor.hashCode()
    result = 31 * result + bodySha256.hashCode()
    result = 31 * result + revision.hashCode()
    result = 31 * result + updatedAtMillis.hashCode()
    return result
  }

  override fun toString(): String =
    "ProviderAdopted" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ", " +
      "bodySha256=" + bodySha256 +
      ", " +
      "revision=" + revision +
      ", " +
      "updatedAtMillis=" + updatedAtMillis +
      ")"
}
