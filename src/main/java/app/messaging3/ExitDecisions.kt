package app.messaging3

/** The lease's image must be adopted into the thread's draft with [body] before the screen leaves. */
data class NeedsAdoption(val authority: Lease, val body: String) : LeaseDecision

/** Where the exit found the ticket's image (the gate's release weighing). */
typealias LeaseStatus = conversation.BlobPresence

/** The exit found no image to keep: the ticket may be settled as missing. */
typealias LeaseMissing = conversation.LeaseRejected

/** The gate settled the exit's ticket. */
typealias Released = conversation.LeaseReleased

/** Why a release ticket is claimed from the gate. */
typealias ClaimReason = chat.FenceReason

/** Answer to claiming a release ticket. */
sealed interface ClaimResult

/** The claim holds [ticket]: only it may settle the composer image now. */
data class Claimed(val ticket: LeaseTicket) : ClaimResult

/** The session's ticket was superseded, or another target holds the gate. */
object NotClaimed : ClaimResult
