/*
 * Returned by RecipientSelection.add when the candidate was appended; it holds the new selection.
 */
package app.compose.coroutines

internal data class Added(val selection: RecipientSelection) : SelectionResult
