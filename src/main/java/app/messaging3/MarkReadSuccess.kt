package app.messaging3

import app.sms.PersistenceError

/** Both the SMS and the MMS rows of the thread were marked read. */
object MarkReadSuccess

/** Marking read failed on one side or both; a side that did not fail has a null reason. */
data class IncompleteFailure(
    val smsFailure: PersistenceError?,
    val mmsFailure: Any?,
)
