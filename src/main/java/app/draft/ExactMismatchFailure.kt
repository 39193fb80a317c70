/*
 * An ExactMessageFailure holding a free-text detail of an exact-match mismatch.
 */
package app.draft

internal data class ExactMismatchFailure(val detail: String) : ExactMessageFailure {
    override fun toString(): String = "ExactMismatch(detail=$detail)"
}
