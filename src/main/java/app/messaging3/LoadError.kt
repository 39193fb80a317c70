package app.messaging3

/** Why a group MMS image draft could not be saved or adopted. */
enum class LoadError {
    /** Another owner holds the thread's draft, so this screen may not write it. */
    DRAFT_OWNERSHIP_BLOCKED,
    /** The lease store or the draft store could not be read or written. */
    STORE_UNAVAILABLE,
    /** The composer's lease no longer matches what the store holds. */
    LEASE_CONFLICT,
}
