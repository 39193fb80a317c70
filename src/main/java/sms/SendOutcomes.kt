package sms

import app.sms.SendOutcome

/** Every part is sent. */
object Sent : SendOutcome

/** A part was reported sent; others are still outstanding. */
data class Progress(val sentParts: Int, val totalParts: Int) : SendOutcome

/** A repeated report, or one after the message's outcome was settled: nothing changes. */
object Ignored : SendOutcome

/** A report whose part count or index does not fit the message. */
object InvalidMultipart : SendOutcome

/** Named by SmsSentReceiver (no row change); MessagingUtils.normalizeSelection yields none. */
object Deferred : SendOutcome
