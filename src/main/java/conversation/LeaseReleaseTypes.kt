package conversation

import app.messaging3.ComposerTarget

/** Where the composer image of a lease is held, as the gate weighs it for a release. */
enum class BlobPresence { MISSING, PRIVATE_ONLY, HEALTHY_BLOB_COMMITTED, PROVIDER_BACKED, OUTGOING }

/** Why a lease ticket is recorded as ended: the gate's ticket outcomes. */
typealias LeaseReason = ProcessOutcome

/** The gate's answer to a release it may not make: the ticket is stale or the lease can't be kept. */
object LeaseRejected : app.messaging3.LeaseDecision

/** The gate recorded [outcome] for the ticket on [target] and is free again. */
data class LeaseReleased(val target: ComposerTarget, val outcome: ProcessOutcome)

/** The composer holds no draft: nothing asks to keep or send the image. */
object ValueHolder : ComposerDraftState

/** What the composer holds for a target, as the send and release paths weigh it. */
sealed interface ComposerDraftState

/** The composer text is a draft the user may not lose. */
object DraftNotDiscardable : ComposerDraftState

/** [text] waits to be saved as the draft of [target]. */
data class DraftPending(val target: ComposerTarget, val text: String) : ComposerDraftState

/** The composer's text for [target] as a send or a release weighs it. */
data class SendRequest(val target: ComposerTarget, val text: String, val timestamp: Long)

/** A draft image load still staging its image. */
internal typealias StagedActiveLoad = app.messaging3.Staged
