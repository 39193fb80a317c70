package app.messaging3

import lease.StartMode

/** The gate's record of one started ticket: its number and what it was started for. */
data class ThreadEntry(val id: Long, val mode: StartMode)
