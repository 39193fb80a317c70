/*
 * Covers the ticket bookkeeping of ImageLeaseGate from four sides: pair tickets started by
 * transitionTo, role-loss claims over acquired leases, release decisions keyed by blob presence
 * and what the composer holds, and composer-ticket entry. Each test makes a fresh gate, with
 * groups 7 and 8 as targets and one Lease for group 7. A newer ticket for the same target
 * supersedes the older one, while another target is refused until the live ticket settles.
 * Superseded tickets and mismatched targets yield rejection, null or false, not a decision.
 */
package app.imagegate

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey
import app.messaging3.GroupMms
import app.messaging3.ClaimReason
import app.messaging3.Claimed
import app.messaging3.Lease
import app.messaging3.Marker
import app.messaging3.NeedsAdoption
import app.messaging3.NeedsBlobOnlyRelease
import app.messaging3.NotClaimed
import app.messaging3.PreserveAuthority
import app.messaging3.RecoverAuthority
import app.messaging3.ThreadPair
import app.messaging3.TicketStartedState
import conversation.ActiveLease
import conversation.BlobPresence
import conversation.ComposerTicket
import conversation.GateEntered
import conversation.GateRejected
import conversation.LeaseRejected
import conversation.ProcessOutcome
import conversation.SendRequest
import conversation.ValueHolder
import lease.LeaseAction
import lease.LeaseGranted
import lease.LeaseSession
import lease.ReleaseRequested
import lease.StartMode
import lease.TargetLeaseOwner
import lease.TicketNotStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageLeaseGateTest {
    private val group = GroupMms(7L, listOf("+15550001", "+15550002"))
    private val other = GroupMms(8L, listOf("+15550003", "+15550004"))
    private val lease = Lease(group, LeaseOwnerKey("a".repeat(32)), ComposerImageToken("b".repeat(32)))

    /**
     * The cast throws if the gate refuses the transition, so a refusal fails the test here.
     */
    private fun ImageLeaseGate.start(mode: StartMode, target: GroupMms) =
        (transitionTo(mode, Marker(target)) as TicketStartedState).ticket

    @Test
    fun pairTicketsSupersedeRebindAndSettleForTheirOwnTargetOnly() {
        val gate = ImageLeaseGate()
        val first = gate.start(StartMode.RECOVERY, group)
        val second = gate.start(StartMode.BLOB_ONLY_RELEASE, group)
        assertFalse(gate.isCurrent(first))
        // A live ticket for group blocks a start for another target.
        assertSame(TicketNotStarted, gate.transitionTo(StartMode.RECOVERY, Marker(other)))
        // A rebound pair keeps its entry, so the caller's handle stays current.
        assertTrue(gate.bindLease(second, lease))
        // The ticket is for group, so a lease for another group is refused and the bound lease
        // stays.
        assertFalse(gate.bindLease(second, Lease(other, lease.ownerKey, lease.token)))
        assertTrue(gate.isCurrent(second))
        assertEquals(lease, gate.authorityFor(second))
        assertEquals(lease, gate.currentLease())
        // A release recorded against the wrong group is ignored and leaves the ticket live.
        // Against its own group it returns the outcome and clears the gate, so another target can
        // then start.
        assertNull(gate.recordRelease(second, ProcessOutcome.LEASE_RELEASED, other))
        assertEquals(ProcessOutcome.LEASE_RELEASED, gate.recordRelease(second, ProcessOutcome.LEASE_RELEASED, group)?.outcome)
        assertNull(gate.current())
        assertTrue(gate.transitionTo(StartMode.RECOVERY, Marker(other)) is TicketStartedState)
    }

    @Test
    fun roleLossClaimTakesOverOnlyTheLiveSessionsTicketWithItsLease() {
        val gate = ImageLeaseGate()
        val stale = (gate.acquire(LeaseAction.RESTORE, TargetLeaseOwner(group)) as LeaseGranted).ticket
        // A second acquire for the same group supersedes the first ticket.
        val live = (gate.acquire(LeaseAction.RESTORE, TargetLeaseOwner(group)) as LeaseGranted).ticket
        assertTrue(gate.bind(live, lease))
        // A session built on the superseded ticket cannot claim.
        assertSame(NotClaimed, gate.claim(ClaimReason.ROLE_LOSS, LeaseSession(group, stale)))
        // Claiming with the current session issues a new ticket, retires the old live one, and
        // carries its bound lease over.
        val claimed = (gate.claim(ClaimReason.ROLE_LOSS, gate.currentSession()!!) as Claimed).ticket
        assertFalse(gate.isCurrent(live))
        assertEquals(lease, gate.authorityFor(claimed))
        // A session for another target with a stale ticket is refused as well.
        assertSame(NotClaimed, gate.claim(ClaimReason.ROLE_LOSS, LeaseSession(other, stale)))
    }

    @Test
    fun releaseDecisionsFollowWhereTheImageIsAndWhatTheComposerHolds() {
        val gate = ImageLeaseGate()
        val ticket: ThreadPair = gate.start(StartMode.RECOVERY, group)
        val send = SendRequest(group, "hi", 1L)
        // Missing blob is refused. Provider-backed is kept with ValueHolder but recovered with a
        // pending send. Outgoing with a send is kept. A committed healthy blob needs a blob-only
        // release with ValueHolder but is recovered with a send. Private-only with ValueHolder is
        // kept.
        assertSame(LeaseRejected, gate.decideRelease(ticket, BlobPresence.MISSING, ValueHolder, null))
        assertSame(PreserveAuthority, gate.decideRelease(ticket, BlobPresence.PROVIDER_BACKED, ValueHolder, null))
        assertSame(RecoverAuthority, gate.decideRelease(ticket, BlobPresence.PROVIDER_BACKED, send, null))
        assertSame(PreserveAuthority, gate.decideRelease(ticket, BlobPresence.OUTGOING, send, null))
        assertSame(NeedsBlobOnlyRelease, gate.decideRelease(ticket, BlobPresence.HEALTHY_BLOB_COMMITTED, ValueHolder, null))
        assertSame(RecoverAuthority, gate.decideRelease(ticket, BlobPresence.HEALTHY_BLOB_COMMITTED, send, null))
        assertSame(PreserveAuthority, gate.decideRelease(ticket, BlobPresence.PRIVATE_ONLY, ValueHolder, null))
        // Applying a requested release for a private-only image with group on screen asks for a
        // blob-only release. The same request for an outgoing image with nothing on screen is
        // refused.
        assertSame(NeedsBlobOnlyRelease, gate.applyRelease(ticket, BlobPresence.PRIVATE_ONLY, ReleaseRequested, group))
        assertSame(LeaseRejected, gate.applyRelease(ticket, BlobPresence.OUTGOING, ReleaseRequested, null))
        // An outgoing image with ValueHolder asks for a blob-only release.
        assertSame(NeedsBlobOnlyRelease, gate.decideRelease(ticket, BlobPresence.OUTGOING, ValueHolder, null))
        // Leaving with the image: what the composer would recover is adopted with its text, once a lease is bound.
        assertSame(LeaseRejected, gate.enter(ticket, BlobPresence.PRIVATE_ONLY, send, null))
        gate.bindLease(ticket, lease)
        // The adoption carries the bound lease and the send's text, "hi".
        assertEquals(NeedsAdoption(lease, "hi"), gate.enter(ticket, BlobPresence.PRIVATE_ONLY, send, null))
        // Another group on screen, or a stale ticket, decides nothing.
        assertSame(LeaseRejected, gate.decideRelease(ticket, BlobPresence.PRIVATE_ONLY, ReleaseRequested, other))
        // A fresh ticket for group supersedes ticket, so even with no group on screen its release
        // is refused.
        gate.start(StartMode.RECOVERY, group)
        assertSame(LeaseRejected, gate.decideRelease(ticket, BlobPresence.PRIVATE_ONLY, ReleaseRequested, null))
    }

    @Test
    fun composerEntryClaimsTheAcquiredImageOnlyUnderItsActiveTicket() {
        val gate = ImageLeaseGate()
        // Tickets are numbered by hand from nextTicketId, and begin accepts only the one made
        // active.
        val stale = ComposerTicket(gate.nextTicketId++, group)
        val ticket = ComposerTicket(gate.nextTicketId++, group)
        gate.active = ticket
        assertSame(GateRejected, gate.begin(group, stale))
        val entry = gate.begin(group, ticket) as GateEntered
        val claim = ActiveLease(TargetLeaseOwner(group), lease)
        // A claim whose owner targets the other group does not confirm the entry.
        assertFalse(gate.confirm(entry.lease, ActiveLease(TargetLeaseOwner(other), lease)))
        assertTrue(gate.confirm(entry.lease, claim))
        // Transfer succeeds only toward the group the entry was begun for.
        assertTrue(gate.transfer(entry.lease, group))
        assertFalse(gate.transfer(entry.lease, other))
        // Releasing the entry lease leaves the confirmed claim as the current one.
        assertTrue(gate.release(entry.lease))
        assertSame(claim, gate.current)
        // A claim for another target is refused while one is current.
        assertFalse(gate.claim(ActiveLease(TargetLeaseOwner(other), lease)))
        // The claimed image is the lease the screen clears with its state.
        assertTrue(gate.release(gate.currentLease()!!))
        assertNull(gate.current)
    }
}
