/*
 * A ThreadIdentity that holds a reason and a free-text detail, with equality and hashing over both
 * fields.
 */
package app.mms2

class IncompleteResult(
    val reason: IncompleteReason,
    val detail: String,
) : ThreadIdentity {
    override fun equals(other: Any?): Boolean {
        // Same-instance shortcut before comparing fields.
        if (this === other) {
            return true
        }
        if (other !is IncompleteResult) {
            return false
        }
        if (reason != other.reason) {
            return false
        }
        if (detail != other.detail) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = reason.hashCode()
        result = result * 31 + detail.hashCode()
        return result
    }

    override fun toString(): String {
        // Unlike the class name, the label printed is just "Incomplete", and the detail is shown
        // verbatim.
        return "Incomplete(reason=$reason, detail=$detail)"
    }
}
