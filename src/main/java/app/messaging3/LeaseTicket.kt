package app.messaging3

/** A ticket the image lease gate hands out for one release or recovery: its entry and the lease key it works on. */
typealias LeaseTicket = ThreadPair
