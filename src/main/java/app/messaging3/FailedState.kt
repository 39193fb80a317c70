package app.messaging3

/**
 * Failed state for one message id; equality and hash depend only on messageId. (Kotlin, so it may
 * stand in the sealed DraftState2.)
 */
class FailedState(@JvmField val messageId: Int) : DraftState2 {
    override fun equals(other: Any?): Boolean = this === other || other is FailedState && messageId == other.messageId

    override fun hashCode(): Int = Integer.hashCode(messageId)

    override fun toString(): String = "Failed(messageId=$messageId)"
}
