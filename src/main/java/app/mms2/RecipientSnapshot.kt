/*
 * Captures a thread's recipients as three lists, copied at construction so later changes to the
 * caller's lists do not show here.
 */
package app.mms2

class RecipientSnapshot(
    val threadId: Long,
    canonicalRecipientIds: List<Long>,
    recipientList: List<String>,
    extraList: List<String>,
) {
    /**
     * Each property is a fresh ArrayList exposed as a read-only List, so the snapshot keeps its
     * own order and duplicates.
     */
    val canonicalRecipientIds: List<Long> =
        ArrayList(canonicalRecipientIds)
    val recipientList: List<String> =
        ArrayList(recipientList)
    val extraList: List<String> =
        ArrayList(extraList)

    /**
     * Equal only when the thread id matches and all three lists hold the same elements in the same
     * order.
     */
    override fun equals(other: Any?): Boolean =
        other is RecipientSnapshot &&
            threadId == other.threadId &&
            canonicalRecipientIds == other.canonicalRecipientIds &&
            recipientList == other.recipientList &&
            extraList == other.extraList

    /**
     * Hashes the same four fields that equals compares, combining them with a factor of 31.
     */
    override fun hashCode(): Int {
        var result = threadId.hashCode()
        result = 31 * result + canonicalRecipientIds.hashCode()
        result = 31 * result + recipientList.hashCode()
        result = 31 * result + extraList.hashCode()
        return result
    }
}
