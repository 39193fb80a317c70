package app.lookup

/** What a lookup that does not wait found: the value, nothing, or a load still running. */
sealed interface LookupResult<out T>

data class Found<out T>(val value: T) : LookupResult<T>

data object NotFound : LookupResult<Nothing>

data object Loading : LookupResult<Nothing>
