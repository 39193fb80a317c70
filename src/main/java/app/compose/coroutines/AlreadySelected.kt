/*
 * Returned by RecipientSelection.add when the normalized address is already selected; it holds the
 * unchanged selection.
 */
package app.compose.coroutines

internal data class AlreadySelected(val selection: RecipientSelection) : SelectionResult
