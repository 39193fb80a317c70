/*
 * Holds a JPEG attachment's byte length and SHA-256 text, equal when both match; toString hides
 * the digest.
 */
package app.mms2

/** Length and SHA-256 of a JPEG draft attachment. */
class DraftAttachmentFingerprint(
    val lengthBytes: Int,
    val sha256: String,
) {
    override fun equals(other: Any?): Boolean {
        return other is DraftAttachmentFingerprint &&
            lengthBytes == other.lengthBytes &&
            sha256 == other.sha256
    }

    override fun hashCode(): Int {
        // The fixed "image/jpeg" seed adds the same offset to every hash, so the result still
        // depends only on the two fields that equals compares.
        var result = "image/jpeg".hashCode()
        result = result * 31 + lengthBytes
        result = result * 31 + sha256.hashCode()
        return result
    }

    override fun toString(): String {
        return "MmsTextDraftAttachmentFingerprint(contentType=image/jpeg, lengthBytes=$lengthBytes, sha256=<redacted>)"
    }
}
