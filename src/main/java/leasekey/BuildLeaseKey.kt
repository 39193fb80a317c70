package leasekey

import app.messaging3.ComposerTarget
import app.mms2.ThreadRecipients
import keys.draftKey

/**
 * The recipients an image lease of [target] in thread [threadId] is validated against: the key its
 * draft is kept under (the group's recipients, or the one address of a direct target).
 */
fun buildLeaseKey(threadId: Long, target: ComposerTarget): ThreadRecipients = draftKey(threadId, target)
