package app.messaging3

/** Both the SMS and the MMS rows of the thread were marked read. */
object MarkReadSuccess
