package messaging

/** Why a send was refused before it reached the platform (ConversationActivity.showSendError). */
sealed interface SendFailure

/** A direct MMS of the thread still holds the composer. */
object DirectMmsHeld : SendFailure

/** The direct MMS that held the composer was released meanwhile. */
object DirectMmsReleased : SendFailure

/** The chosen SIM is not among the active ones. */
object ComposerRejected : SendFailure

/** The composer could not take the message (no conversation or no address). */
object ComposerUnavailable : SendFailure
