/*
 * A FailureReason2 case pairing a ContactCacheSnapshot, printed as ticket, with a Marker.
 */
package app.messaging3

import app.contacts.cache.ContactCacheSnapshot

internal data class StartedWithMarkerState(
  val ticket: ContactCacheSnapshot,
  val marker: Marker,
) : FailureReason2 {
  override fun toString(): String = "Started(ticket=$ticket, marker=$marker)"
}
