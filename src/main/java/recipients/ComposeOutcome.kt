package recipients

/** Result of staging a group MMS draft for composing. */
sealed interface ComposeOutcome

/** Staging ran; [failure] is null when the draft is ready to be sent. */
data class ComposeCompleted(val failure: Any?) : ComposeOutcome

/** The recipients or the draft could not be staged. */
data class ComposeRejected(val reason: Any?) : ComposeOutcome
