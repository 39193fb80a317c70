package app.conversation

/**
 * Six lists grouped as one value: for an MMS, the To, Cc and Bcc addresses as text, then the
 * decoded To, Cc and Bcc addresses.
 */
class ConversationListBinding(
    @JvmField val list1: List<Any?>,
    @JvmField val list2: List<Any?>,
    @JvmField val list3: List<Any?>,
    @JvmField val list4: List<Any?>,
    @JvmField val list5: List<Any?>,
    @JvmField val list6: List<Any?>,
)
