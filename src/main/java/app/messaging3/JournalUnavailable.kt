/*
 * A ThreadItem that holds a StorageAction as its reason; as a data class, its equality compares
 * that reason.
 */
package app.messaging3

import app.draft.StorageAction

internal data class JournalUnavailable(
    val reason: StorageAction,
) : ThreadItem
