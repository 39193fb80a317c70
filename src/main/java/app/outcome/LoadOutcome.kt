package app.outcome

/** Result of a provider load: the value, blocked by a missing permission, or failed with the cause. */
sealed interface LoadOutcome<out T>

data class LoadSuccess<out T>(val value: T) : LoadOutcome<T>

data object LoadBlocked : LoadOutcome<Nothing>

data class LoadFailure(val error: Throwable) : LoadOutcome<Nothing>
