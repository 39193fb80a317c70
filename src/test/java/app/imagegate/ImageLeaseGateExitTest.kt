/*
 * Checks that a back exit is granted only on a free gate and ends when abandoned. Role loss fences
 * the live ticket only when the marker names the ticket's own target.
 */
package app.imagegate

import app.messaging3.DirectSms
import app.messaging3.Marker
import chat.FenceReason
import chat.Fenced
import chat.NotFenced
import conversation.ExitDenied
import conversation.ExitGranted
import conversation.ExitTrigger
import lease.LeaseAction
import lease.TargetLeaseOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Leaving the screen on back (exit ticket) and on role loss (fence) through the image gate. */
class ImageLeaseGateExitTest {
    private val a = DirectSms("+15550001111")
    private val b = DirectSms("+15550002222")

    @Test
    fun backExitHoldsTheGateForItsTargetOnlyAndEnds() {
        val gate = ImageLeaseGate()
        gate.acquire(LeaseAction.RESTORE, TargetLeaseOwner(b))
        // The gate is held by a restore lease for b, so a back exit for a is refused.
        assertEquals(ExitDenied, gate.requestExit(ExitTrigger.BACK, Marker(a)))

        val free = ImageLeaseGate()
        val exit = free.requestExit(ExitTrigger.BACK, Marker(a)) as ExitGranted
        // The granted exit makes Marker(a) the holder until the ticket is abandoned.
        assertEquals(Marker(a), free.current())
        assertTrue(free.isCurrent(exit.ticket))
        free.abandon(exit.ticket)
        assertNull(free.current())
    }

    @Test
    fun roleLossFencesOnlyTheLiveTicketsTarget() {
        val gate = ImageLeaseGate()
        // Fencing an idle gate still answers Fenced, but with no pair.
        assertNull((gate.fence(FenceReason.ROLE_LOSS, Marker(a)) as Fenced).fence.pair)
        gate.acquire(Marker(a))
        // The live ticket belongs to a, so a fence for b does nothing.
        assertEquals(NotFenced, gate.fence(FenceReason.ROLE_LOSS, Marker(b)))
        val fence = (gate.fence(FenceReason.ROLE_LOSS, Marker(a)) as Fenced).fence
        // The fence carries the live ticket, and it stays current.
        assertTrue(gate.isCurrent(fence.ticket!!))
    }
}
