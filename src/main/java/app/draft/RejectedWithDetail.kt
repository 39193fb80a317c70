/*
 * A DetailedOutcome variant with a detail string, printed as Rejected(detail=...) in logs.
 */
package app.draft

internal data class RejectedWithDetail(val detail: String) : DetailedOutcome {
    override fun toString(): String = "Rejected(detail=$detail)"
}
