package conversation

/**
 * How an image lease ticket ended: its lease found missing, kept for the draft, released, or the
 * work under it failed.
 */
enum class ProcessOutcome { LEASE_MISSING, LEASE_RETAINED, LEASE_RELEASED, FAILED }
