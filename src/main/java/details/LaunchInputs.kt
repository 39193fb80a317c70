package details

/** What a screen's launch link gave: a valid input, an invalid one, or none. */
sealed interface LaunchInputs {
    data class Valid(val inputs: MessageIdInputs) : LaunchInputs

    data object Invalid : LaunchInputs

    data object Missing : LaunchInputs
}

/** A launch link's message id. */
data class MessageIdInputs(val messageId: Long)
