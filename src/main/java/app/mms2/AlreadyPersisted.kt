/*
 * Marks a message record that was already stored and exposes the thread identity read from that
 * record; it is the AlreadyOrPersisted case where the thread comes from the message, while
 * Persisted takes it separately.
 */
package app.mms2

internal data class AlreadyPersisted(
    val message: MessageRecord
) : AlreadyOrPersisted {
    val threadIdentity: ThreadIdentity = message.threadIdentity

    // Equality and hashing also cover the thread identity taken from the message.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AlreadyPersisted) return false
        return message == other.message && threadIdentity == other.threadIdentity
    }

    /**
     * Combines both hashes with multiplier 31, which matches equals comparing the same two fields.
     */
    override fun hashCode(): Int = message.hashCode() * 31 + threadIdentity.hashCode()

    override fun toString() = "AlreadyPersisted(message=$message, threadIdentity=$threadIdentity)"
}
