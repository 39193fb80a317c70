package app.conversation

import app.result.ThreadList
import kotlin.coroutines.cancellation.CancellationException

/** Loads every thread through [ThreadRepository.findAll]: Empty when there is none, Failure on error. */
internal suspend fun CallbackOutcome(repository: ThreadRepository): ThreadList =
    try {
        val conversations = repository.findAll()
        if (conversations.isEmpty()) ThreadList.Empty else ThreadList.Success(conversations)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ThreadList.Failure(e)
    }
