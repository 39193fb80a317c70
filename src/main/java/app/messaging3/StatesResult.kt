package app.messaging3

/** MMS workflow states by message id; [complete] is false when some lookup failed or was pending. */
data class StatesResult<out T>(
    val statesByMessageId: Map<Long, T>,
    val complete: Boolean,
)
