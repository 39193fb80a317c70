package chat

import app.messaging3.HasDraft
import app.messaging3.ThreadPair
import lease.ImageLeaseTicket

/** Why the screen fenced its image gate. */
enum class FenceReason { ROLE_LOSS }

/**
 * The gate's state when the screen fenced it: the lease key it was fenced on and the tickets that
 * were live then (null when none was). Leaving ends only those.
 */
data class Fence(val reason: FenceReason, val key: HasDraft, val ticket: ImageLeaseTicket?, val pair: ThreadPair?)

/** Answer to fencing the gate. */
sealed interface FenceResult

data class Fenced(val fence: Fence) : FenceResult

/** The gate works on another target, so the key cannot be fenced. */
object NotFenced : FenceResult
