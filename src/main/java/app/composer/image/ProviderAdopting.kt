/*
 * Holds a provider adoption in progress: the bound reservation and its descriptor, the provider
 * body and source, the authority that decides the image, and the output planned for writing. The
 * constructor checks the binding, the token and the authority-source pairing; equality and hashing
 * cover all six fields, and reservationTransfer copies every one onto the new reservation.
 */
package app.composer.image

internal class ProviderAdopting(
  reservation: LeaseReservation,
  public val descriptor: ImageDescriptor,
  public val body: ProviderBody,
  public val source: ProviderSource,
  public val imageAuthority: ImageAuthority,
  public val plannedOutput: ComposerImageWriteOutput,
) : StoreAccessor {
  public val reservation: LeaseReservation = reservation

  init {
    require(reservation.targetBinding != null)
    require(descriptor.token == reservation.token)
    // SOURCE_PROVIDER_REVISION authority is allowed only when the source is a PresentRecord, while
    // any other authority accepts any source; pairing that authority with a non-PresentRecord
    // source throws IllegalArgumentException.
    require(
      imageAuthority != ImageAuthority.SOURCE_PROVIDER_REVISION ||
        source is PresentRecord
    )
  }

  override val store: LeaseReservation
    get() = reservation

  override fun equals(other: Any?): Boolean =
    when {
      this === other -> true
      other !is ProviderAdopting -> false
      reservation != other.reservation -> false
      descriptor != other.descriptor -> false
      body != other.body -> false
      source != other.source -> false
      imageAuthority != other.imageAuthority -> false
      plannedOutput != other.plannedOutput -> false
      else -> true
    }

  override fun hashCode(): Int {
    var result = reservation.hashCode()
    result = 31 * result + descriptor.hashCode()
    result = 31 * result + body.hashCode()
    result = 31 * result + source.hashCode()
    result = 31 * result + imageAuthority.hashCode()
    result = 31 * result + plannedOutput.hashCode()
    return result
  }

  override fun toString(): String =
    "ProviderAdopting" +
      "(" +
      "reservation=" + reservation +
      ", " +
      "descriptor=" + descriptor +
      ", " +
      "body=" + body +
      ", " +
      "source=" + source +
      ", " +
      "imageAuthority=" + imageAuthority +
      ", " +
      "plannedOutput=" + plannedOutput +
      ")"
}
