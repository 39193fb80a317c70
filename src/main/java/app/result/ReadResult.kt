package app.result

/** Result of reading the contacts provider: the rows, no permission, or the read error. */
sealed interface ReadResult<out T>

data class Success<out T>(val value: T) : ReadResult<T>

data object NoPermission : ReadResult<Nothing>

data class Err(val value: Throwable) : ReadResult<Nothing>
