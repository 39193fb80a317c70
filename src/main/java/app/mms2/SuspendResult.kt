package app.mms2

/** What a [SuspendCallWrapper] block returned, null included. */
data class SuspendResult(val value: Any?)
