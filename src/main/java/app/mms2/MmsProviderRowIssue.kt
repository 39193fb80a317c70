/*
 * A DisplayIssue describing a problem in one provider row: the optional message id, the field
 * involved, a detail text and an error kind, compared by value across all four.
 */
package app.mms2

/**
 * JvmOverloads also creates a three-argument constructor for Java callers, which uses
 * MALFORMED_PROVIDER_ROW as the kind.
 */
class MmsProviderRowIssue @JvmOverloads constructor(
    override val messageId: Long?,
    val field: String,
    val detail: String,
    val kind: ProviderRowError = ProviderRowError.MALFORMED_PROVIDER_ROW,
) : DisplayIssue {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MmsProviderRowIssue) {
            return false
        }
        // messageId is nullable; two issues with null ids match here.
        if (messageId != other.messageId) {
            return false
        }
        if (field != other.field) {
            return false
        }
        if (detail != other.detail) {
            return false
        }
        return kind == other.kind
    }

    override fun hashCode(): Int {
        // A null messageId hashes as 0, consistent with equals treating two nulls as equal.
        var result = (messageId?.hashCode() ?: 0)
        result = result * 31 + field.hashCode()
        result = result * 31 + detail.hashCode()
        result = result * 31 + kind.hashCode()
        return result
    }

    override fun toString(): String {
        return "MmsProviderRowIssue(messageId=$messageId, field=$field, detail=$detail, kind=$kind)"
    }
}
