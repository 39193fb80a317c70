/*
 * Store-accessor state for a reservation being removed. It can carry the descriptor, a planned
 * provider source write and a pending adoption, and its constructor rejects inconsistent
 * combinations.
 */
package app.composer.image

internal data class RemovingState(
    val reservation: LeaseReservation,
    val descriptor: ImageDescriptor? = null,
    val source: ProviderSource? = null,
    val body: ProviderBody? = null,
    val plannedOutput: ComposerImageWriteOutput? = null,
    val pendingAdoptionBody: ProviderBody? = null,
    val pendingAdoptionOutput: ComposerImageWriteOutput? = null,
    val pendingAdoptionImageAuthority: ImageAuthority? = null,
) : StoreAccessor {
    override val store: LeaseReservation
        get() = reservation

    /**
     * Source, body and plannedOutput are set or cleared together, and so are the three
     * pending-adoption fields. A pending adoption needs a source, and a source needs
     * targetBinding. SOURCE_PROVIDER_REVISION needs a PresentRecord source, and descriptor must
     * share the reservation's token.
     */
    init {
        if (descriptor != null) require(descriptor.token == reservation.token)
        require((source == null) == (body == null))
        require((source == null) == (plannedOutput == null))
        if (source != null) require(reservation.targetBinding != null)
        require((pendingAdoptionOutput == null) == (pendingAdoptionBody == null))
        require((pendingAdoptionOutput == null) == (pendingAdoptionImageAuthority == null))
        if (pendingAdoptionOutput != null) require(source != null)
        if (pendingAdoptionImageAuthority == ImageAuthority.SOURCE_PROVIDER_REVISION) {
            require(source is PresentRecord)
        }
    }

    override fun toString(): String =
        "Removing(reservation=$reservation, descriptor=$descriptor, source=$source, body=$body, " +
            "plannedOutput=$plannedOutput, pendingAdoptionBody=$pendingAdoptionBody, " +
            "pendingAdoptionOutput=$pendingAdoptionOutput, " +
            "pendingAdoptionImageAuthority=$pendingAdoptionImageAuthority)"
}
