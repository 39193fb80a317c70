package app.imagegate

import app.messaging3.ComposerTarget
import app.messaging3.GroupMms
import app.messaging3.HasDraft
import app.messaging3.Marker
import app.messaging3.PendingTarget
import lease.ImageBacking
import lease.ImageBound
import lease.ImageLeaseTicket
import lease.ImageMissing
import lease.LeaseAction
import lease.LeaseDenied
import lease.LeaseEnd
import lease.LeaseEndReason
import lease.LeaseEnded
import lease.LeaseGate
import lease.LeaseGranted
import lease.LeaseRequest
import lease.LeaseSession
import lease.LeaseTransition
import lease.NoAction
import lease.TargetLeaseOwner
import lease.TicketNotCurrent
import lease.TransitionAction
import lease.TransitionRefused

/**
 * The conversation screen's single authority over its composer image: one owner at a time holds
 * a ticket, a newer ticket for that owner supersedes the older one, and the lease key bound to the
 * current ticket is what the screen may release or hand on. Store work (reserve, adopt, release)
 * is done by the caller between the gate's checks; the gate only decides whose result still counts.
 */
class ImageLeaseGate : LeaseGate {
    private var nextTicketId = 1L
    private var ticket: ImageLeaseTicket? = null
    private var bound: HasDraft? = null

    /** The owner of the live ticket, if any. */
    val currentOwner: TargetLeaseOwner?
        get() = ticket?.owner

    /** Grants a ticket to [owner] unless a live ticket belongs to another target. */
    @Synchronized
    fun acquire(action: LeaseAction, owner: TargetLeaseOwner): LeaseRequest {
        val live = ticket
        if (live != null && live.owner.target != owner.target) return LeaseDenied
        val granted = ImageLeaseTicket(nextTicketId++, owner, action)
        ticket = granted
        if (live == null) bound = null
        return LeaseGranted(granted)
    }

    /** The live ticket as a session on its owner's target. */
    @Synchronized
    fun currentSession(): LeaseSession? = ticket?.let { LeaseSession(it.owner.target, it) }

    @Synchronized
    fun isCurrent(ticket: ImageLeaseTicket): Boolean = this.ticket == ticket

    /** True when nothing holds the gate or the holder works on [key]'s target. */
    @Synchronized
    fun canAcquire(key: HasDraft): Boolean = ticket.let { it == null || it.owner.target == key.draft }

    /** Binds [key] to the current ticket; the key must be for the ticket's target. */
    @Synchronized
    fun bind(ticket: ImageLeaseTicket, key: HasDraft): Boolean {
        if (this.ticket != ticket || key.draft != ticket.owner.target) return false
        bound = key
        return true
    }

    /**
     * Moves the current ticket's image to [backing]. MISSING drops any bound key; another backing
     * needs a bound key. A [conversation] target other than the ticket's refuses the move.
     */
    @Synchronized
    fun transition(
        ticket: ImageLeaseTicket,
        backing: ImageBacking,
        action: TransitionAction,
        conversation: GroupMms?,
    ): LeaseTransition {
        if (this.ticket != ticket || action != NoAction) return TransitionRefused
        val target: ComposerTarget = ticket.owner.target
        if (conversation != null && target is GroupMms && target != conversation) return TransitionRefused
        if (backing == ImageBacking.MISSING) {
            bound = null
            return ImageMissing(target)
        }
        val key = bound ?: return TransitionRefused
        return ImageBound(key)
    }

    /** Ends the current ticket for [reason]; the gate is free afterwards. */
    @Synchronized
    fun end(ticket: ImageLeaseTicket, reason: LeaseEndReason, conversation: GroupMms?): LeaseEnd {
        if (this.ticket != ticket) return TicketNotCurrent
        val target = ticket.owner.target
        if (conversation != null && target is GroupMms && target != conversation) return TicketNotCurrent
        clear()
        return LeaseEnded(ticket, reason)
    }

    /** The lease key bound to the live ticket. */
    @Synchronized
    fun currentLease(): HasDraft? = if (ticket != null) bound else null

    /** The bound key, or the live owner when nothing is bound yet. */
    @Synchronized
    override fun current(): HasDraft? = currentLease() ?: ticket?.owner

    /** True when [key] is the bound lease, or a marker for the live owner's target. */
    @Synchronized
    fun containsLease(key: HasDraft): Boolean {
        val live = ticket ?: return false
        return key == bound || (key is Marker && key.target == live.owner.target)
    }

    /** Gives up the gate when [lease] is the bound key; a stale key is refused. */
    @Synchronized
    fun release(lease: HasDraft): Boolean {
        if (ticket == null || lease != bound) return false
        clear()
        return true
    }

    private fun clear() {
        ticket = null
        bound = null
    }

    // region B
    private var pendingTarget: PendingTarget? = null

    /** Hands [target] over as the latest group draft load; loads started earlier stop matching. */
    @Synchronized
    internal fun expectTarget(target: PendingTarget) {
        pendingTarget = target
    }

    /** True while [target] is the latest group draft load handed over by [expectTarget]. */
    @Synchronized
    internal fun matchesTarget(target: PendingTarget): Boolean = pendingTarget === target
}
