package keys

import app.messaging3.ComposerTarget
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.mms2.ThreadRecipients

/** The key a thread's group MMS draft is stored under: the thread and the target's recipients. */
fun draftKey(threadId: Long, target: ComposerTarget): ThreadRecipients = when (target) {
    is GroupMms -> ThreadRecipients(threadId, target.recipients)
    is DirectSms -> ThreadRecipients(threadId, listOf(target.address))
}
