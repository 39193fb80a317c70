/*
 * Validates the addresses into a LoadResult, and only a Success reaches resolveThreadId on the
 * repository's IO dispatcher. Any failure along the way ends in the thread-creation error. A
 * LinkedHashSet keeps the request's address order.
 */
package app.compose.coroutines

import app.common.result.LoadResult
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.withContext

/** Validates the recipients, resolves their conversation and opens it. */
internal suspend fun openConversationTask(activity: NewConversationActivity, request: RecipientThreadRequest) {
    val repository = activity.conversationRepository
    val addresses = request.recipientAddresses
    // Trims the addresses and rejects missing, too many, duplicate, blank or overlong ones.
    val validation: LoadResult<Set<String>> = run validate@{
        if (addresses.isEmpty()) {
            return@validate LoadResult.Failure(IllegalArgumentException("At least one recipient address is required"))
        }
        val normalized = LinkedHashSet<String>()
        // The count is checked before any trimming, so 129 addresses fail here even if some of
        // them are blank.
        if (addresses.size > 128) {
            return@validate LoadResult.Failure(IllegalArgumentException("Recipient count exceeds the supported limit"))
        }
        // The first pass compares trimmed values, so " a " and "a" are duplicates. It runs before
        // the blank check, so two blank addresses report a duplicate.
        val trimmed = HashSet<String>(addresses.size)
        for (address in addresses) {
            if (!trimmed.add(address.trim())) {
                return@validate LoadResult.Failure(IllegalArgumentException("Recipient addresses must remain distinct after trimming"))
            }
        }
        for (address in addresses) {
            val value = address.trim()
            if (value.isEmpty()) {
                return@validate LoadResult.Failure(IllegalArgumentException("Recipient addresses cannot be blank"))
            }
            // Length is counted in code points, so a surrogate pair counts once; 512 is the
            // largest accepted count.
            if (value.codePointCount(0, value.length) > 512) {
                return@validate LoadResult.Failure(IllegalArgumentException("Recipient address exceeds the supported limit"))
            }
            normalized.add(value)
        }
        LoadResult.Success(normalized)
    }
    val result = when (validation) {
        is LoadResult.Success -> withContext(repository.ioDispatcher) { repository.resolveThreadId(validation.value) }
        // The validation block only returns Success or Failure, so this branch only keeps the when
        // exhaustive.
        LoadResult.PermissionRequired -> LoadResult.Failure(IllegalStateException("Recipient validation unexpectedly required permission"))
        is LoadResult.Failure -> LoadResult.Failure(validation.error)
    }
    when (result) {
        is LoadResult.Success -> NewConversationActivity.openConversation(activity, result.value, request)
        // A permission result from the repository shows the same error but is not logged.
        LoadResult.PermissionRequired -> activity.showSendError(R.string.error_thread_creation_failed)
        is LoadResult.Failure -> {
            NewConversationActivity.logError(activity, "Conversation could not be opened", result.error)
            activity.showSendError(R.string.error_thread_creation_failed)
        }
    }
}
