package conversation

import app.messaging3.LeaseTicket

/** What asked the screen to leave with its composer image unsettled. */
enum class ExitTrigger { BACK }

/** Answer to an exit request on the image gate. */
sealed interface ExitDecision

/** The exit holds [ticket]: only it may settle the composer image. */
data class ExitGranted(val ticket: LeaseTicket) : ExitDecision

/** Another target holds the gate. */
object ExitDenied : ExitDecision
