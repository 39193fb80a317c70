package app.clock

import java.time.ZoneId

/** The time and zone the conversation timeline is laid out in. */
class ClockSource {
    fun nowMillis(): Long = System.currentTimeMillis()

    /** The device's zone, read at each call, so a zone change shows on the next load. */
    fun zone(): ZoneId = ZoneId.systemDefault()
}
