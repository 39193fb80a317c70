/*
 * A DetailedOutcome variant with a detail string, printed as Failed(detail=...) rather than its
 * class name.
 */
package app.draft

internal data class FailedWithDetail(val detail: String) : DetailedOutcome {
    override fun toString(): String = "Failed(detail=$detail)"
}
