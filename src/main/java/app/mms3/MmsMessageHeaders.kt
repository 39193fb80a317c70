/*
 * Holds the header values of one message plus a raw payload. Value equality is written out by hand
 * so that the byte array is compared by content.
 */
package app.mms3

class MmsMessageHeaders(
    val messageId: String,
    payload: ByteArray,
    val priority: Int?,
    val contentLocation: String?,
    val from: String?,
    val to: String?,
    val cc: String?,
    val bcc: String?,
    val subject: TextDecodeResult?,
) {
    /**
     * Kept as the caller's array rather than a copy, so later writes to it change equals and
     * hashCode.
     */
    val payload: ByteArray = payload

    /**
     * contentEquals makes separate arrays holding the same bytes compare equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (
                other is MmsMessageHeaders &&
                    messageId == other.messageId &&
                    payload.contentEquals(other.payload) &&
                    priority == other.priority &&
                    contentLocation == other.contentLocation &&
                    subject == other.subject &&
                    from == other.from &&
                    to == other.to &&
                    cc == other.cc &&
                    bcc == other.bcc
            )

    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + payload.contentHashCode()
        // A null priority hashes like 0, so null and 0 are told apart only by equals.
        result = 31 * result + (priority ?: 0)
        result = 31 * result + (contentLocation?.hashCode() ?: 0)
        result = 31 * result + (subject?.hashCode() ?: 0)
        result = 31 * result + (from?.hashCode() ?: 0)
        result = 31 * result + (to?.hashCode() ?: 0)
        result = 31 * result + (cc?.hashCode() ?: 0)
        result = 31 * result + (bcc?.hashCode() ?: 0)
        return result
    }
}
