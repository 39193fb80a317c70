/*
 * Fallback timer that runs in the controller's producer scope.
 */
package app.network

import app.work.Logger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay

// Reports `ConstraintsNotMet` when no network callback has arrived within 1000 ms.
internal suspend fun NetworkConstraintController.networkTimeoutCoroutine(
    channel: ProducerScope<ConstraintsState>
) {
    // Cancelling the caller during this delay stops the fallback before anything is logged or
    // sent.
    delay(1000L)
    val state = ConstraintsNotMet(7)
    Logger.get().warn(
        TAG,
        "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost " +
            "callback, sending `ConstraintsNotMet` after 1000 ms"
    )
    // trySend never suspends; its result is ignored, so a failed send is dropped silently.
    channel.trySend(state)
}
