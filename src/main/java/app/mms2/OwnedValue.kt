/*
 * Internal ScanResult wrapping one OwnedDraftCandidate; equality and hashing delegate to the
 * candidate, so two wrappers match exactly when their candidates do.
 */
package app.mms2

internal class OwnedValue(
    val value: OwnedDraftCandidate,
) : ScanResult {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OwnedValue) {
            return false
        }
        if (value != other.value) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "Owned(value=$value)"
    }
}
