package app.common.result

/** Result of a load: the value, a missing permission, or the error that stopped it. */
sealed interface LoadResult<out T> {
    data class Success<out T>(val value: T) : LoadResult<T>

    data object PermissionRequired : LoadResult<Nothing>

    data class Failure(val error: Throwable) : LoadResult<Nothing>
}
