package storage

/** The outcome of a provider write: its value, or the error that stopped it. */
sealed interface DatabaseResult {
    data class Success(val value: Any?) : DatabaseResult

    data class Failure(val error: Throwable) : DatabaseResult
}

/** A failure for an argument that breaks its rule, before anything reaches the provider. */
fun invalidArgument(field: String, detail: String): DatabaseResult =
    DatabaseResult.Failure(IllegalArgumentException("$field: $detail"))
