/*
 * Wraps the sha256 string so that equality and hashing compare it, while toString prints a
 * redacted placeholder.
 */
package app.mms2

public class MmsTextDraftBodySha256(
    public val sha256: String
) {

    override fun equals(other: Any?): Boolean =
        other is MmsTextDraftBodySha256 &&
                sha256 == other.sha256

    override fun hashCode(): Int =
        sha256.hashCode()

    override fun toString(): String =
        "MmsTextDraftBodySha256(<redacted>)"
}
