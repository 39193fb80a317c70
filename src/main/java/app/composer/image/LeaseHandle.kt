package app.composer.image

data class LeaseHandle(
    override val reservation: LeaseReservation,
) : StoreAccessor {
    /**
     * Formats with the short label Reserved, like the other state types.
     */
    override fun toString(): String = "Reserved(reservation=$reservation)"
}
