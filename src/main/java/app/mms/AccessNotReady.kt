/*
 * Failure detail recording the access state that kept an operation from proceeding.
 */
package app.mms

import access.AccessState

internal sealed interface FailureDetail

internal data class AccessNotReady(
    val state: AccessState,
) : FailureDetail
