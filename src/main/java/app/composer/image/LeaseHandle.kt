/*
 * Store accessor wrapping a lease reservation, which it exposes as its store.
 */
package app.composer.image

internal data class LeaseHandle(
    val reservation: LeaseReservation,
) : StoreAccessor {
    override val store: LeaseReservation
        get() = reservation

    override fun toString(): String = "Reserved(reservation=$reservation)"
}
