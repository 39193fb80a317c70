/*
 * Runs one share import: a non-null value returned by attachImage becomes the rejected share's
 * message id, blocks navigation and is shown. The finally block then clears importingShare and
 * shareJob even when the coroutine is cancelled.
 */
package app.compose.coroutines

import android.net.Uri
import app.composer.image.ImageImportFingerprint
import com.lannerix.jennamessages.compose.NewConversationActivity

/** Imports a shared image and restores the composer controls afterwards, whether or not the import succeeded. */
internal suspend fun attachmentLoadTask(activity: NewConversationActivity, uri: Uri, fingerprint: ImageImportFingerprint) {
    try {
        val error = NewConversationActivity.attachImage(activity, uri, fingerprint)
        if (error != null) {
            activity.rejectedShareBlocksNavigation = true
            activity.rejectedShareMessageId = error
            activity.showRejectedShareError()
        }
    } finally {
        activity.importingShare = false
        activity.shareJob = null
        // Views are touched only on a live activity, while the flags above are cleared in every
        // case.
        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.binding.attachButton.isEnabled = true
            activity.updateSelectionChips()
            activity.refreshRecipientList()
        }
    }
}
