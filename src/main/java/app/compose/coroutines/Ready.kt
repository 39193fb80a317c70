/*
 * A SendResult case that carries a source string.
 */
package app.compose.coroutines

internal data class Ready(val source: String) : SendResult
