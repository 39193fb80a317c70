package chat

import app.messaging3.HasDraft
import lease.ImageLeaseTicket

/** Why the screen fenced its image gate. */
enum class FenceReason { ROLE_LOSS }

/**
 * The gate's state when the screen fenced it: the lease key it was fenced on and the ticket that
 * was live then (null when none was). Leaving ends only that ticket.
 */
data class Fence(val reason: FenceReason, val key: HasDraft, val ticket: ImageLeaseTicket?)

/** Answer to fencing the gate. */
sealed interface FenceResult

data class Fenced(val fence: Fence) : FenceResult

/** The gate works on another target, so the key cannot be fenced. */
object NotFenced : FenceResult
