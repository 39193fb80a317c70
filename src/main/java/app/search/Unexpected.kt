package app.search

/** A failure carrying the underlying exception. */
data class Unexpected(val cause: Exception) : FailureReason
