package conversation

/** How the gate settles a release ticket: its lease released, or the work failed. */
enum class ProcessOutcome { LEASE_RELEASED, FAILED }
