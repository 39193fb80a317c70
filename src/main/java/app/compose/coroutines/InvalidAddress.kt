/*
 * Returned by RecipientSelection.add when no normalized address could be chosen; it holds the
 * unchanged selection.
 */
package app.compose.coroutines

internal data class InvalidAddress(val selection: RecipientSelection) : SelectionResult
