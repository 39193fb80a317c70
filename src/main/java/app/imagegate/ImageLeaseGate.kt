package app.imagegate

import app.composer.image.LeaseOwnerKey
import app.messaging3.ClaimReason
import app.messaging3.ClaimResult
import app.messaging3.Claimed
import app.messaging3.ComposerTarget
import app.messaging3.GroupMms
import app.messaging3.HasDraft
import app.messaging3.Lease
import app.messaging3.LeaseDecision
import app.messaging3.Marker
import app.messaging3.NeedsAdoption
import app.messaging3.PendingTarget
import app.messaging3.NeedsBlobOnlyRelease
import app.messaging3.NotClaimed
import app.messaging3.PreserveAuthority
import app.messaging3.RecoverAuthority
import app.messaging3.ThreadEntry
import app.messaging3.ThreadPair
import app.messaging3.TicketStartedState
import app.mms2.SyncResult
import conversation.ActiveLease
import conversation.BlobPresence
import conversation.GateEntered
import conversation.GateEntry
import conversation.GateRejected
import conversation.ComposerTicket
import conversation.LeaseRejected
import conversation.LeaseReleased
import conversation.ProcessOutcome
import conversation.SendRequest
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
import lease.ReleaseRequested
import lease.StartMode
import lease.TargetLeaseOwner
import lease.TicketNotCurrent
import lease.TicketNotStarted
import lease.TransitionAction
import lease.TransitionRefused
import chat.Fence
import chat.FenceReason
import chat.FenceResult
import chat.Fenced
import chat.NotFenced
import conversation.ExitDecision
import conversation.ExitDenied
import conversation.ExitGranted
import conversation.ExitTrigger

/**
 * The conversation screen's single authority over its composer image: one owner at a time holds
 * a ticket, a newer ticket for that owner supersedes the older one, and the lease key bound to the
 * current ticket is what the screen may release or hand on. Store work (reserve, adopt, release)
 * is done by the caller between the gate's checks; the gate only decides whose result still counts.
 * Its tickets: an [ImageLeaseTicket] for adopting, removing or restoring the image ([acquire]); a
 * release or recovery pair ([transitionTo], [claim] on role loss, the exit's [enter]); the composer's
 * entry into a target ([ComposerTicket], under which [begin]/[confirm] claim the shown image). All
 * of them work on one target at a time.
 */
class ImageLeaseGate : LeaseGate {
    /** The id the next ticket gets; ids only grow, so a later ticket is always told from an older one. */
    var nextTicketId = 1L
    private var ticket: ImageLeaseTicket? = null
    private var bound: HasDraft? = null

    /** The release or recovery ticket started by [transitionTo]; its second is the lease key it works on. */
    private var pair: ThreadPair? = null

    /** The composer's entry into its current target; a newer entry makes older loads stale. */
    var active: ComposerTicket? = null

    /** An image handoff waiting to be taken up; no new entry becomes active while it waits. */
    var pending: Any? = null

    /** The composer image the screen shows under its claim, if any. */
    var current: ActiveLease? = null
        private set

    /** The marker holding the gate while a fresh lease is acquired for its target. */
    private var entered: Marker? = null

    /** The owner of the live ticket, if any. */
    val currentOwner: TargetLeaseOwner?
        get() = ticket?.owner

    /** Grants a ticket to [owner] unless a live ticket belongs to another target. */
    @Synchronized
    fun acquire(action: LeaseAction, owner: TargetLeaseOwner): LeaseRequest {
        val live = ticket
        if (liveTarget().let { it != null && it != owner.target }) return LeaseDenied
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
    fun canAcquire(key: HasDraft): Boolean = liveTarget().let { it == null || it == key.draft }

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
    fun currentLease(): HasDraft? = if (ticket != null) bound else pair?.second as? Lease ?: current?.lease

    /** The bound key, or the live owner when nothing is bound yet. */
    @Synchronized
    override fun current(): HasDraft? = currentLease() ?: ticket?.owner ?: pair?.second

    /** True when [key] is the lease the gate holds now (see [currentLease]), or a marker for the live owner's target. */
    @Synchronized
    fun containsLease(key: HasDraft): Boolean =
        key == currentLease() || (key is Marker && key.target == ticket?.owner?.target)

    /** Gives up the gate when [lease] is the bound key; a stale key is refused. */
    @Synchronized
    fun release(lease: HasDraft): Boolean {
        if (entered != null && lease == entered) {
            entered = null
            return true
        }
        if (ticket == null && pair == null && lease == current?.lease) {
            current = null
            return true
        }
        if (pair != null && lease == pair?.second) {
            pair = null
            return true
        }
        if (ticket == null || lease != bound) return false
        clear()
        return true
    }

    /** Gives up [ticket] without an end reason (its work failed or was abandoned). */
    @Synchronized
    fun abandon(ticket: ImageLeaseTicket): Boolean {
        if (this.ticket != ticket) return false
        clear()
        return true
    }

    /** The target the live ticket (of either kind) works on. */
    private fun liveTarget(): ComposerTarget? = ticket?.owner?.target ?: pair?.second?.draft ?: entered?.target

    /**
     * Claims [claim]'s image as the one the composer shows; refused while another target holds
     * the gate or the shown image.
     */
    @Synchronized
    fun claim(claim: ActiveLease): Boolean {
        val target = claim.owner.target
        if (liveTarget().let { it != null && it != target }) return false
        if (current.let { it != null && it.owner.target != target }) return false
        current = claim
        return true
    }

    /** Enters the gate for [target] under the composer's active [ticket], to acquire a fresh lease. */
    @Synchronized
    fun begin(target: ComposerTarget, ticket: ComposerTicket): GateEntry {
        if (active !== ticket || ticket.target != target) return GateRejected
        if (liveTarget().let { it != null && it != target }) return GateRejected
        if (current.let { it != null && it.owner.target != target }) return GateRejected
        val marker = Marker(target)
        entered = marker
        return GateEntered(marker)
    }

    /** Turns the entered [lease] into [claim] on the acquired image, for the same target. */
    @Synchronized
    fun confirm(lease: HasDraft, claim: ActiveLease): Boolean {
        if (entered == null || lease != entered || claim.owner.target != lease.draft) return false
        current = claim
        return true
    }

    /** True when the entered [lease]'s target is still the composer's [draft]: the image passes to it. */
    @Synchronized
    fun transfer(lease: HasDraft, draft: GroupMms?): Boolean =
        entered != null && lease == entered && draft != null && draft == lease.draft

    /**
     * Starts a release or recovery ticket for [key] ([mode] says which), superseding an older one
     * for the same target; refused while another target holds the gate.
     */
    @Synchronized
    fun transitionTo(mode: StartMode, key: HasDraft): SyncResult {
        if (liveTarget().let { it != null && it != key.draft }) return TicketNotStarted
        if (ticket != null) clear()
        val started = ThreadPair(ThreadEntry(nextTicketId++, mode), key)
        pair = started
        return TicketStartedState(started)
    }

    /** True while [fence]'s entry is the live pair's (a rebound pair keeps its entry). */
    @Synchronized
    fun isCurrent(fence: ThreadPair): Boolean = pair?.first == fence.first

    /** The same as [isCurrent]: the pair is the gate's live ticket. */
    fun owns(fence: ThreadPair): Boolean = isCurrent(fence)

    /** The lease key [fence] works on while it is live: its bound Lease, or the key it started with. */
    @Synchronized
    fun authorityFor(fence: ThreadPair): HasDraft? = if (isCurrent(fence)) pair?.second else null

    /** Rebinds the started [ticket] to [key], which must be for the same target. */
    @Synchronized
    fun replaceTicket(ticket: ThreadPair, key: HasDraft): Boolean {
        if (!isCurrent(ticket) || key.draft != ticket.second.draft) return false
        pair = ThreadPair(ticket.first, key)
        return true
    }

    /** Binds [lease] to [fence]'s entry (see [replaceTicket]). */
    fun bindLease(fence: ThreadPair, lease: Lease): Boolean = replaceTicket(fence, lease)

    /**
     * What a release under [fence] may do with its image, found [presence]: a missing blob or a
     * stale fence is rejected. With the composer's text for the target (a [SendRequest]) the
     * composer recovers the image, unless it is outgoing (it keeps its authority). Otherwise a
     * provider-backed image keeps its authority, and the private blob alone is released when the
     * composer removes the image ([ReleaseRequested]; an outgoing one can't be), or when no draft
     * holds it ([conversation.ValueHolder]) and the blob is a healthy commit or was sent; an
     * unverified private blob with no draft is kept. A [draft] group other than the target refuses.
     */
    @Synchronized
    fun decideRelease(fence: ThreadPair, presence: BlobPresence, trigger: Any, draft: GroupMms?): LeaseDecision {
        if (!isCurrent(fence) || !sameConversation(fence.second.draft, draft)) return LeaseRejected
        return decide(presence, trigger)
    }

    private fun decide(presence: BlobPresence, trigger: Any): LeaseDecision {
        return when (presence) {
            BlobPresence.MISSING -> LeaseRejected
            BlobPresence.PROVIDER_BACKED -> if (trigger is SendRequest) RecoverAuthority else PreserveAuthority
            BlobPresence.OUTGOING -> when (trigger) {
                ReleaseRequested -> LeaseRejected
                is SendRequest -> PreserveAuthority
                else -> NeedsBlobOnlyRelease
            }
            BlobPresence.HEALTHY_BLOB_COMMITTED -> when (trigger) {
                is SendRequest -> RecoverAuthority
                else -> NeedsBlobOnlyRelease
            }
            BlobPresence.PRIVATE_ONLY -> when (trigger) {
                ReleaseRequested -> NeedsBlobOnlyRelease
                is SendRequest -> RecoverAuthority
                else -> PreserveAuthority
            }
        }
    }

    /** The composer's own removal of the image: [decideRelease] for [ReleaseRequested]. */
    fun applyRelease(ticket: ThreadPair, presence: BlobPresence, request: ReleaseRequested, conversation: GroupMms?): LeaseDecision =
        decideRelease(ticket, presence, request, conversation)

    /** Ends [fence] with [outcome]; null when it is no longer live or [draft] is another group. */
    @Synchronized
    fun recordRelease(fence: ThreadPair, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? {
        if (!isCurrent(fence) || !sameConversation(fence.second.draft, draft)) return null
        pair = null
        return LeaseReleased(fence.second.draft, outcome)
    }

    fun settle(ticket: ThreadPair, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? =
        recordRelease(ticket, outcome, draft)

    fun markOutcome(fence: ThreadPair, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? =
        recordRelease(fence, outcome, draft)

    /** Gives up the started [ticket] without settling it. */
    @Synchronized
    fun abandon(ticket: ThreadPair): Boolean {
        if (!isCurrent(ticket)) return false
        pair = null
        return true
    }

    /** True when the gate holds exactly [marker]: its target with no lease bound. */
    @Synchronized
    fun hasMarker(marker: HasDraft): Boolean = current() == marker

    /** True while the live ticket is bound to a lease kept under [ownerKey]. */
    @Synchronized
    fun isActive(ownerKey: LeaseOwnerKey): Boolean = ticket != null && (bound as? Lease)?.ownerKey == ownerKey

    /** Binds [lease] to the live ticket working on [ownerKey]'s lease; the lease must be for the same owner and target. */
    @Synchronized
    fun reserve(ownerKey: LeaseOwnerKey, lease: Lease): Boolean {
        val live = ticket ?: return false
        if (!isActive(ownerKey) || lease.ownerKey != ownerKey || lease.target != live.owner.target) return false
        bound = lease
        return true
    }

    /** [decideRelease] for the live ticket working on [ownerKey]'s lease. */
    @Synchronized
    fun transition(ownerKey: LeaseOwnerKey, presence: BlobPresence, trigger: Any, draft: GroupMms?): LeaseDecision {
        val live = ticket
        if (live == null || !isActive(ownerKey) || !sameConversation(live.owner.target, draft)) return LeaseRejected
        return decide(presence, trigger)
    }

    /** Ends the live ticket working on [ownerKey]'s lease with [outcome]; null when stale or [draft] is another group. */
    @Synchronized
    fun record(ownerKey: LeaseOwnerKey, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? {
        val live = ticket ?: return null
        if (!isActive(ownerKey) || !sameConversation(live.owner.target, draft)) return null
        clear()
        return LeaseReleased(live.owner.target, outcome)
    }

    /** The lease key [ticket] works on while it is live (see [authorityFor]). */
    fun findLease(ticket: ThreadPair): HasDraft? = authorityFor(ticket)

    /** True while [ticket] is still the gate's live pair (see [isCurrent]). */
    fun isAttached(ticket: ThreadPair): Boolean = isCurrent(ticket)

    /** True when [lease] is for [ticket]'s target; it is then bound to the ticket (see [bindLease]). */
    fun matchesDraft(ticket: ThreadPair, lease: Lease): Boolean = bindLease(ticket, lease)

    /**
     * The screen leaves with [ticket]'s image found [presence] and the composer's [request]:
     * [decideRelease], except that an image the composer would recover is to be adopted into the
     * draft with the composer's text instead ([NeedsAdoption]).
     */
    @Synchronized
    fun enter(ticket: ThreadPair, presence: BlobPresence, request: Any, draft: GroupMms?): LeaseDecision {
        val decision = decideRelease(ticket, presence, request, draft)
        val lease = pair?.second as? Lease
        if (decision !== RecoverAuthority || request !is SendRequest) return decision
        return if (lease != null) NeedsAdoption(lease, request.text) else LeaseRejected
    }

    /** Settles [ticket] with [outcome] (see [recordRelease]). */
    fun release(ticket: ThreadPair, outcome: ProcessOutcome, draft: GroupMms?): LeaseReleased? =
        recordRelease(ticket, outcome, draft)

    /**
     * Claims a release ticket for [reason] on [session]'s target: it takes over from the session's
     * ticket (with the lease bound to it) while that ticket is still the live one or the gate is free
     * for the target; refused otherwise.
     */
    @Synchronized
    fun claim(reason: ClaimReason, session: LeaseSession): ClaimResult {
        val live = ticket
        if (live != null && live != session.ticket) return NotClaimed
        if (liveTarget().let { it != null && it != session.target }) return NotClaimed
        val key = (if (live != null) bound else null) ?: Marker(session.target)
        if (live != null) clear()
        val started = ThreadPair(ThreadEntry(nextTicketId++, StartMode.RECOVERY), key)
        pair = started
        return Claimed(started)
    }

    /** A group [draft] the screen shows must be the ticket's own target. */
    private fun sameConversation(target: ComposerTarget, draft: GroupMms?): Boolean =
        draft == null || target !is GroupMms || target == draft

    /** True while [ticket] is the composer's active entry. */
    @Synchronized
    fun isCurrent(ticket: ComposerTicket): Boolean = active === ticket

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

    // region D
    /** The bound key when it is a [Lease] or a [Marker]: what the screen saves across recreation. */
    val state: app.messaging3.GateState?
        @Synchronized get() = currentLease() as? app.messaging3.GateState

    // region E
    /** Takes the gate for [lease] to restore its image and binds it; false while another target holds it. */
    @Synchronized
    fun acquire(lease: HasDraft): Boolean {
        val granted = acquire(LeaseAction.RESTORE, TargetLeaseOwner(lease.draft)) as? LeaseGranted ?: return false
        bound = lease
        return true
    }

    /**
     * Starts the exit's recovery ticket for [key] (the image is settled into the draft on the way
     * out, see [transitionTo]), unless another target holds the gate.
     */
    @Synchronized
    fun requestExit(trigger: ExitTrigger, key: HasDraft): ExitDecision =
        when (val started = transitionTo(StartMode.RECOVERY, key)) {
            is TicketStartedState -> ExitGranted(started.ticket)
            else -> ExitDenied
        }

    /**
     * Fences the gate on [key] for [reason]: the tickets live now are the ones the leaving screen
     * ends. A key for another target than the one holding the gate is not fenced.
     */
    @Synchronized
    override fun fence(reason: FenceReason, key: HasDraft): FenceResult {
        val live = liveTarget()
        if (live != null && live != key.draft) return NotFenced
        return Fenced(Fence(reason, key, ticket, pair))
    }
}
