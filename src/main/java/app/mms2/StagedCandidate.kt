/*
 * Staged change wrapping one owned draft candidate, printed as Staged.
 */
package app.mms2

internal data class StagedCandidate(
    val candidate: OwnedDraftCandidate,
) : StagedChange {
    override fun toString(): String = "Staged(candidate=$candidate)"
}
