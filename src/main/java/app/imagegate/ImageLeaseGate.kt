package app.imagegate

import app.messaging3.ComposerTarget
import app.messaging3.GroupMms
import app.messaging3.HasDraft
import app.messaging3.Marker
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
import app.messaging3.LeaseDecision
import app.messaging3.NeedsBlobOnlyRelease
import app.messaging3.PreserveAuthority
import app.messaging3.ThreadEntry
import app.messaging3.ThreadPair
import app.messaging3.TicketStartedState
import app.mms2.SyncResult
import conversation.BlobPresence
import conversation.LeaseReleased
import conversation.ProcessOutcome
import lease.ReleaseRequested
import lease.StartMode
import lease.TicketNotStarted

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

    // region C
    private var pair: ThreadPair? = null

    /** Gives up [ticket] without an end reason (its work failed or was abandoned). */
    @Synchronized
    fun abandon(ticket: ImageLeaseTicket): Boolean {
        if (this.ticket != ticket) return false
        clear()
        return true
    }

    /**
     * Starts a ticket of [mode] on [key]'s target, unless a live ticket or started pair belongs to
     * another target.
     */
    @Synchronized
    fun transitionTo(mode: StartMode, key: HasDraft): SyncResult {
        val live = ticket
        if (live != null && live.owner.target != key.draft) return TicketNotStarted
        val started = pair
        if (started != null && started.second.draft != key.draft) return TicketNotStarted
        val next = ThreadPair(ThreadEntry(nextTicketId++, mode), key)
        pair = next
        return TicketStartedState(next)
    }

    @Synchronized
    fun isCurrent(ticket: ThreadPair): Boolean = pair?.first == ticket.first

    /** Rebinds the started [ticket] to [key], which must be for the same target. */
    @Synchronized
    fun replaceTicket(ticket: ThreadPair, key: HasDraft): Boolean {
        if (!isCurrent(ticket) || key.draft != ticket.second.draft) return false
        pair = ThreadPair(ticket.first, key)
        return true
    }

    /**
     * Decides how the [ticket]'s lease may be released: a private blob alone is deleted, a provider
     * or outgoing copy keeps its authority, and a missing blob leaves nothing to release (null).
     */
    @Synchronized
    fun applyRelease(
        ticket: ThreadPair,
        presence: BlobPresence,
        request: ReleaseRequested,
        conversation: GroupMms?,
    ): LeaseDecision? {
        if (!isCurrent(ticket) || !sameConversation(ticket, conversation)) return null
        return when (presence) {
            BlobPresence.PRIVATE_ONLY, BlobPresence.HEALTHY_BLOB_COMMITTED -> NeedsBlobOnlyRelease
            BlobPresence.PROVIDER_BACKED, BlobPresence.OUTGOING -> PreserveAuthority
            BlobPresence.MISSING -> null
        }
    }

    /** Ends the started [ticket] with [outcome]; null when it is no longer current. */
    @Synchronized
    fun settle(ticket: ThreadPair, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? {
        if (!isCurrent(ticket) || !sameConversation(ticket, draft)) return null
        pair = null
        return LeaseReleased(ticket.second.draft, outcome)
    }

    /** Gives up the started [ticket] without settling it. */
    @Synchronized
    fun abandon(ticket: ThreadPair): Boolean {
        if (!isCurrent(ticket)) return false
        pair = null
        return true
    }

    private fun sameConversation(ticket: ThreadPair, conversation: GroupMms?): Boolean {
        val target = ticket.second.draft
        return conversation == null || target !is GroupMms || target == conversation
    }
    // endregion C
}
