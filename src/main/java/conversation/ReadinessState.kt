package conversation

/** Whether the conversation's recipients may be acted on. */
enum class ReadinessState { PENDING, READY }
