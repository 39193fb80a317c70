package conversation

/** Reconciling the thread's reservations found its reservation already removed. */
object ReservationRemoved
