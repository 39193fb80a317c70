/*
 * Wraps a RecipientSelection; unlike the add results, it is not a SelectionResult.
 */
package app.compose.coroutines

internal data class Restored(val selection: RecipientSelection)
