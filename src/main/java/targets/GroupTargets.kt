package targets

import app.messaging3.ComposerTarget
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.mms2.ThreadRecipients

/** The recipients a composer target sends to, within the thread [threadId]. */
object GroupTargets {
    fun recipientsOf(target: ComposerTarget, threadId: Long): ThreadRecipients =
        when (target) {
            is DirectSms -> ThreadRecipients(threadId, listOf(target.address))
            is GroupMms -> ThreadRecipients(threadId, target.recipients)
        }
}
