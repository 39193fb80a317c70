package drafts

import app.messaging3.ComposerTarget
import app.mms2.ThreadRecipients
import keys.draftKey

/** The key [target]'s draft in thread [threadId] is kept under (see [draftKey]). */
fun draftKeyOf(threadId: Long, target: ComposerTarget): ThreadRecipients = draftKey(threadId, target)
