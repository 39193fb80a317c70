package app.messaging3

/**
 * Locates one conversation entry by its message, count, index and offset. Sealed (in Kotlin, so
 * its items' properties implement it): an image attachment item or a staged image item.
 */
sealed interface ConversationItem {
    val message: ConversationRef

    val count: Int

    val index: Int

    val offset: Int
}
