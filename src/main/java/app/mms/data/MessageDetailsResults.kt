package app.mms.data

import app.mms2.FailureResult

/** How an MMS's download stands for its details: nothing has failed yet, or it failed (why, when known). */
sealed interface RetrievalState

data object Idle : RetrievalState

data class Failed(val reason: FailureReason?) : RetrievalState

/**
 * Why a download failed, as the details explain it: Archived, the carrier no longer keeps the
 * message (it expired); Direct, the platform's transfer failed; Group, the platform refused the
 * request; Broadcast, what came back was not a message.
 */
enum class FailureReason { Archived, Direct, Group, Broadcast }

/** The store may not read the messages. */
data object NoPermission : FailureResult

/** The message's SIM is no longer active on the device. */
data object NoSubscription : FailureResult

/** The provider has no message under [messageId]. */
data class NotFound(val messageId: Long) : FailureResult
