/*
 * A SyncResult case wrapping a LeaseTicket, printed as Started(ticket=...).
 */
package app.messaging3

import app.mms2.SyncResult

internal data class TicketStartedState(val ticket: LeaseTicket) : SyncResult {
  override fun toString(): String = "Started(ticket=$ticket)"
}
