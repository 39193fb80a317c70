/*
 * Fetches contacts on the repository's IO dispatcher with the query cache bypassed, then resumes
 * on the caller's context to store the outcome on the activity. Each branch clears contactsLoading
 * and ends with a recipient list refresh.
 */
package app.compose.coroutines

import app.common.result.LoadResult
import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.withContext

/** Loads the contacts off the calling context and updates the recipient list with the outcome. */
internal suspend fun contactsLoadTask(activity: NewConversationActivity) {
    val repository = activity.contactRepository
    when (val loaded = withContext(repository.ioDispatcher) { repository.fetch(allowQueryCache = false) }) {
        is LoadResult.Success -> {
            activity.contacts = loaded.value
            activity.contactsLoading = false
            activity.noContactsFound = false
            activity.refreshRecipientList()
        }

        // Without permission, the list is emptied and the permission card updated, but
        // noContactsFound stays false.
        LoadResult.PermissionRequired -> {
            activity.contacts = emptyList()
            activity.contactsLoading = false
            activity.noContactsFound = false
            activity.updatePermissionCard()
            activity.refreshRecipientList()
        }

        is LoadResult.Failure -> {
            NewConversationActivity.logError(activity, "Contacts could not be loaded", loaded.error)
            activity.contacts = emptyList()
            activity.contactsLoading = false
            // Only a failed fetch marks the list as having found no contacts.
            activity.noContactsFound = true
            activity.refreshRecipientList()
        }
    }
}
