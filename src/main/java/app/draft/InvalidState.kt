/*
 * Conflict marker recording the current dispatch state and the name of the mutation attempted on
 * it.
 */
package app.draft

data class InvalidState(
    val current: DispatchState,
    val mutation: String
) : ConflictMarker
