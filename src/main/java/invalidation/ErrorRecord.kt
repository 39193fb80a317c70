package invalidation

/** An error recorded with the time it happened. */
data class ErrorRecord(val message: String, val timestampMillis: Long)
