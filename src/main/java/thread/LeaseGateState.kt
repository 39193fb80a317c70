package thread

/**
 * Where the conversation gate's outgoing-image recovery stands: READY lets one recovery start,
 * RECOVERING holds it while a session runs, MISSING records that the lease is gone from the store.
 */
enum class LeaseGateState { READY, RECOVERING, MISSING }
