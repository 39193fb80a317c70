/*
 * Display state for one recipient row. stableKey identifies the row across list updates, and the
 * other fields drive binding.
 */
package app.compose.coroutines

internal data class RecipientRowModel(
    val stableKey: String,
    val displayName: String,
    val address: String,
    val normalizedAddress: String,
    val photoUri: String?,
    val isRawAddress: Boolean,
    val isSelectionMode: Boolean,
    val isSelected: Boolean
)
