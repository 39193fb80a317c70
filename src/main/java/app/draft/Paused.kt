package app.draft

import access.AccessState

/**
 * Rejection cause that carries an AccessState.
 */
data class Paused(
    val state: AccessState,
) : RejectionCause
