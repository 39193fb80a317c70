package closables

import app.messaging3.ComposerTarget
import app.mms2.ThreadRecipients
import threads.threadRecipientsFor

/** The screen's names for a thread's recipients as a composer target gives them. */
object ClosableUtils {
    /** The recipients a draft of [target] in [threadId] is reconciled against. */
    @JvmStatic
    fun keyFor(threadId: Long, target: ComposerTarget): ThreadRecipients = threadRecipientsFor(threadId, target)

    /** The recipients a lease for [target] in [threadId] is checked against. */
    @JvmStatic
    fun recipientCheck(threadId: Long, target: ComposerTarget): ThreadRecipients = threadRecipientsFor(threadId, target)
}
