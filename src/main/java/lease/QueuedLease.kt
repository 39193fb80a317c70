package lease

import app.messaging3.ComposerTarget

/** A lease request waiting for the gate to free up. */
data class QueuedLease(val target: ComposerTarget, val action: LeaseAction)
