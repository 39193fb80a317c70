package thread

/** State of the direct MMS image recovery gate. */
enum class LeaseGateState { READY, RECOVERING, MISSING }
