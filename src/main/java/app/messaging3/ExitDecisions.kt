package app.messaging3

/** The lease's image must be adopted into the thread's draft with [body] before the screen leaves. */
data class NeedsAdoption(val authority: Lease, val body: String) : LeaseDecision

/** Where the exit found the ticket's image (the gate's release weighing). */
typealias LeaseStatus = conversation.BlobPresence

/** The exit found no image to keep: the ticket may be settled as missing. */
typealias LeaseMissing = conversation.LeaseRejected

/** The gate settled the exit's ticket. */
typealias Released = conversation.LeaseReleased
