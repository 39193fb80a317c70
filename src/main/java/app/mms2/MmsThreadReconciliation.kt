/*
 * Result record pairing a subscription with insertion-ordered unique message-id sets, issues and a
 * nullable next id.
 */
package app.mms2

data class MmsThreadReconciliation(
    val subscriptionId: Int,
    val rethreadedMessageIds: LinkedHashSet<Long>,
    val stillIncompleteMessageIds: LinkedHashSet<Long>,
    val issues: ArrayList<Any>,
    val nextBeforeMessageId: Long?,
)
