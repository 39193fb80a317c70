package app.mms2

/** Something about a stored MMS that its display has to mention. */
interface DisplayIssue {
    /** The message it concerns; null or not positive when it concerns no single message. */
    val messageId: Long?
}
