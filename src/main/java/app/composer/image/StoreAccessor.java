package app.composer.image;

/**
 * Exposes the LeaseReservation behind a store through a single accessor.
 */
public interface StoreAccessor {
   LeaseReservation getStore();
}
