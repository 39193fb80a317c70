/*
 * Generates a fallback avatar bitmap and shows it on the contact photo view, or shows a
 * placeholder if generation fails. Both happen only while the view's avatar generation still
 * equals the one captured at construction, so a result from a superseded request is dropped.
 */
package app.ui

import android.util.Log
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.ui.ContactPhotoView
import java.util.concurrent.CancellationException

class FallbackAvatarTask(
    private val view: ContactPhotoView,
    private val avatar: FallbackAvatar,
    private val generation: Long
) {
    suspend fun run() {
        try {
            val repository = (view.context.applicationContext as JennaMessagesApplication).contactAvatarRepository
            val bitmap = repository.generateFallbackAvatar(avatar.seed, avatar.style)
            if (view.avatarGeneration == generation)
                view.showAvatar(bitmap, generation, null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(
                "ContactPhotoView",
                "Fallback contact avatar could not be generated",
                error
            )
            if (view.avatarGeneration == generation) view.showPlaceholder()
        }
    }
}
