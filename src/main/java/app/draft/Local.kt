/*
 * Sync marker carrying a local FailureCode.
 */
package app.draft

data class Local(
    val code: FailureCode,
) : SyncMarker
