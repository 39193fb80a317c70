package app.messaging3

internal data class TicketStartedState(val ticket: LeaseTicket) : SyncResult {
  /**
   * Prints as Started(...), like StartedWithMarkerState, which also has a marker.
   */
  override fun toString(): String = "Started(ticket=$ticket)"
}
