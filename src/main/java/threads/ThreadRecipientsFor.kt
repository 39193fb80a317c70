package threads

import app.messaging3.ComposerTarget
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.mms2.ThreadRecipients

/** The recipients of [threadId] as the composer [target] names them: its one address, or the group's. */
fun threadRecipientsFor(threadId: Long, target: ComposerTarget): ThreadRecipients = when (target) {
    is DirectSms -> ThreadRecipients(threadId, listOf(target.address))
    is GroupMms -> ThreadRecipients(threadId, target.recipients)
}
