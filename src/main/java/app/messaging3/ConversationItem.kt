/*
 * Pairs a ConversationRef target (a direct address or a group thread) with count, index and offset
 * integers.
 */
package app.messaging3

interface ConversationItem {
    val message: ConversationRef

    val count: Int

    val index: Int

    val offset: Int
}
