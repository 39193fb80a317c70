/*
 * Holds a decoded retrieve-conf. Construction throws if the raw transaction id and its text
 * disagree. Grouped parts and parts are stored in fresh containers rather than the objects passed
 * in.
 */
package app.mms3

import app.conversation.ConversationListBinding
import app.util.CollectionUtils

/**
 * Decoded MMS retrieve-conf. The transaction text must match the decoded raw transaction identity.
 */
internal class MmsRetrieveConf(
    val transactionText: String?,
    val messageId: String?,
    val dateEpochSeconds: Long,
    val contentType: String,
    val subject: String?,
    groupedParts: ConversationListBinding,
    parts: ArrayList<Any?>,
    val retrieveStatus: Int?,
    val sender: MmsDecodedAddress?,
    val deliveryReport: MmsEncodedText?,
    val transactionId: MmsTransactionId?
) {
    val groupedParts: ConversationListBinding = ConversationListBinding(groupedParts.list1, groupedParts.list2, groupedParts.list3, groupedParts.list4, groupedParts.list5, groupedParts.list6)
    val parts: List<Any?> = CollectionUtils.copyList(parts)

    init {
        // Passes when both are null, or when the bytes decode as ISO-8859-1 to transactionText. A
        // null id with non-null text throws IllegalArgumentException.
        require(transactionId?.decodeText() == transactionText) { "MMS transaction text and raw identity must agree" }
    }

    /**
     * Only the date, part count and retrieve status appear; every other field is masked.
     */
    override fun toString(): String =
        "MmsRetrieveConf(transactionId=<redacted>, messageId=<redacted>, dateEpochSeconds=$dateEpochSeconds, contentType=<redacted>, from=<redacted>, subject=<redacted>, recipients=<redacted>, parts=${parts.size}, retrieveStatus=$retrieveStatus)"
}
