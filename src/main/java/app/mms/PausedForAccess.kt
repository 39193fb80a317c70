/*
 * Operation state pairing an optional MmsOperation with an AccessState value.
 */
package app.mms

import access.AccessState

internal data class PausedForAccess(
    val operation: MmsOperation?,
    val state: AccessState,
) : OperationState
