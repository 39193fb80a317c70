package provider

/** The result of a provider read or write: its value, or why it failed. */
sealed interface ProviderResult<out T>

data class ProviderSuccess<out T>(val value: T) : ProviderResult<T>

data class ProviderFailure(val error: ProviderError) : ProviderResult<Nothing>

sealed interface ProviderError

/** The provider refused this app (the default SMS role is gone). */
data object ProviderAccessDenied : ProviderError

data class InvalidArgument(val field: String, val detail: String) : ProviderError

data class ProviderQueryFailed(val operation: String, val cause: RuntimeException) : ProviderError

object ProviderResults {
    fun invalidArgument(field: String, detail: String): ProviderResult<Nothing> =
        ProviderFailure(InvalidArgument(field, detail))
}
