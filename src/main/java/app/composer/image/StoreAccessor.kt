package app.composer.image

/**
 * Exposes the LeaseReservation behind a store through a single accessor. Sealed: the lease states
 * are the journal's closed set of entry kinds.
 */
internal sealed interface StoreAccessor {
    val store: LeaseReservation
}
