package lease

import app.messaging3.ComposerTarget
import app.messaging3.HasDraft

/** What a lease is taken for: removing, adopting or restoring the composer image. */
enum class LeaseAction { REMOVE, ADOPT, RESTORE }

/** Why a ticket was given up. */
enum class LeaseEndReason { LEASE_MISSING, LEASE_RELEASED }

/** Where the image held under a ticket is backed. */
enum class ImageBacking { MISSING, PRIVATE_ONLY, PROVIDER_BACKED }

/** The kind of ticket a start asks for. */
enum class StartMode { RECOVERY, BLOB_ONLY_RELEASE }

/** A lease owner that is just the composer target, bound to no image yet. */
data class TargetLeaseOwner(val target: ComposerTarget) : HasDraft {
    override fun getDraft() = target
}

/** Stands in for the gate's state when it holds none: the pending draft alone. */
data class EmptyMarker(val target: ComposerTarget) : HasDraft {
    override fun getDraft() = target
}

/** One grant of the gate to [owner]; only the latest grant is current. */
data class ImageLeaseTicket(val id: Long, val owner: TargetLeaseOwner, val action: LeaseAction)

/** Answer to an acquire. */
sealed interface LeaseRequest
data class LeaseGranted(val ticket: ImageLeaseTicket) : LeaseRequest
object LeaseDenied : LeaseRequest

/** The follow-up a transition asks for; NoAction leaves the image where it is. */
sealed interface TransitionAction
object NoAction : TransitionAction

/** Answer to a transition of the ticket's image backing. */
sealed interface LeaseTransition
data class ImageMissing(val target: ComposerTarget) : LeaseTransition
data class ImageBound(val key: HasDraft) : LeaseTransition
object TransitionRefused : LeaseTransition

/** Answer to ending a ticket. */
sealed interface LeaseEnd
data class LeaseEnded(val ticket: ImageLeaseTicket, val reason: LeaseEndReason) : LeaseEnd
object TicketNotCurrent : LeaseEnd

/** The gate seen by callers that only read its current lease key. */
interface LeaseGate {
    fun current(): HasDraft?

    /** Fences the gate on [key] while the screen leaves (region E). */
    fun fence(reason: chat.FenceReason, key: HasDraft): chat.FenceResult
}

/** The live ticket seen as a session on its target. */
data class LeaseSession(val target: ComposerTarget, val ticket: ImageLeaseTicket)
