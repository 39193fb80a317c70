package app.messaging3

import app.mms2.MmsRowHelpers
import app.mms2.SuspendCandidateLoader

/**
 * Thread ids of zero or below return an error part without querying.
 */
internal suspend fun ConversationRepository.loadThreadCoroutine(threadId: Long): Any? = if (threadId <= 0) MmsRowHelpers.newTextPart(
    "threadId", "Thread ID must be positive"
) else smsRepository.runQuery("query MMS thread", SuspendCandidateLoader(smsRepository, threadId))
