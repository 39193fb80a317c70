/*
 * Loads an MMS thread through mmsRepository.runQuery; a zero or negative thread id returns
 * invalidArgument without querying.
 */
package app.messaging3

import app.mms2.SuspendCandidateLoader
import app.mms2.SyncResult
import app.mms2.invalidArgument

internal suspend fun ConversationRepository.loadThreadCoroutine(threadId: Long): SyncResult = if (threadId <= 0) invalidArgument(
    "threadId", "Thread ID must be positive"
) else mmsRepository.runQuery("query MMS thread", SuspendCandidateLoader(mmsRepository, threadId))
