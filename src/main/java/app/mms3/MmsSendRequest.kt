/*
 * Outgoing send request. The grouped headers are rebuilt into a new binding from their six lists,
 * and the parts go through CollectionUtils.copyList.
 */
package app.mms3

import app.conversation.ConversationListBinding
import app.util.CollectionUtils

class MmsSendRequest(
    val transactionId: String,
    groupedHeaders: ConversationListBinding,
    val from: String?,
    parts: List<Any?>,
    val subject: String?,
) {
    val groupedHeaders: ConversationListBinding = ConversationListBinding(groupedHeaders.list1, groupedHeaders.list2, groupedHeaders.list3, groupedHeaders.list4, groupedHeaders.list5, groupedHeaders.list6)
    val parts: List<Any?> = CollectionUtils.copyList(parts)
}
