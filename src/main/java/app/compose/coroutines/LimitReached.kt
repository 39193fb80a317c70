/*
 * Returned by RecipientSelection.add when 128 recipients are already selected; it holds the
 * unchanged selection.
 */
package app.compose.coroutines

internal data class LimitReached(val selection: RecipientSelection) : SelectionResult
