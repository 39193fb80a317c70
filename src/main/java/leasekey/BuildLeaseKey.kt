package leasekey

import app.messaging3.ComposerTarget
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.mms2.ThreadRecipients

/**
 * The recipients an image lease of [target] in thread [threadId] is validated against: the group's
 * recipients, or the one address of a direct target.
 */
fun buildLeaseKey(threadId: Long, target: ComposerTarget): ThreadRecipients = when (target) {
    is GroupMms -> ThreadRecipients(threadId, target.recipients)
    is DirectSms -> ThreadRecipients(threadId, listOf(target.address))
}
