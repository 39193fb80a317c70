package app.composer.image

/**
 * Marker for derive results: a derived owner key or one of the derivation failures.
 */
sealed interface DeriveResult
