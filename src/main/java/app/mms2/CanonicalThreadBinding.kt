package app.mms2

/** Provider thread identity plus the canonicalized recipient set Android binds to it. */
internal class CanonicalThreadBinding(
    val threadId: Long,
    recipients: List<String>,
) {
    /**
     * Copied so later changes to the caller's list cannot alter equality or the hash.
     */
    val recipients: List<String> = recipients.toList()
    override fun equals(other: Any?): Boolean =
        other is CanonicalThreadBinding &&
            threadId == other.threadId &&
            recipients == other.recipients

    override fun hashCode(): Int = 31 * threadId.hashCode() + recipients.hashCode()
    /**
     * Prints only the recipient count, never the recipient addresses.
     */
    override fun toString(): String =
        "MmsCanonicalThreadBinding(threadId=$threadId, recipientCount=${recipients.size})"
}
