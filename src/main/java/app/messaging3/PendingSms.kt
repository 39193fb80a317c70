package app.messaging3

/** An SMS waiting to be sent: its recipient [address] and [body]. */
data class PendingSms(val address: String, val body: String)
