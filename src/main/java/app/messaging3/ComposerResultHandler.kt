/*
 * Routes an activity result to the image picker, the audio picker or the microphone permission
 * handling, chosen by the integer kind given at construction. The picker targets are one-shot
 * fields on ConversationActivity: each handler reads its target and clears it at once, then checks
 * it against the current draft. Image results pass checks on the draft, on busy state, on the
 * staged lease state, on request parsing and on a lease gate. Only then is a load coroutine
 * launched and stored in audioLauncher. All mutable state lives on the activity; this class keeps
 * only the activity and the kind.
 */
package app.messaging3

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.launch
import lease.LeaseAction
import lease.LeaseDenied
import lease.LeaseGranted
import lease.TargetLeaseOwner
import staging.stagedImageFor

/**
 * Handles the composer's picker and permission results; [kind] selects which one.
 */
class ComposerResultHandler(
    private val activity: ConversationActivity,
    private val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            // Kind 0 means image picker, 1 means audio picker, and any other value means the
            // recorder permission; the cast throws if the result type does not match the kind
            // registered.
            0 -> handleImagePickerResult(result as Uri?)
            1 -> handleAudioPickerResult(result as Uri?)
            else -> handleRecorderResult(result as Boolean)
        }
    }

    private fun handleImagePickerResult(uri: Uri?) {
        val target = activity.imagePickerTarget
        // The target is cleared before any check, so every outcome below consumes it, and a later
        // result without a new pick sees null.
        activity.imagePickerTarget = null
        if (uri != null && target is DirectSms) {
            // A pending conversation is imported only while it is still the current draft and no
            // other import is waiting. The load is kept in audioLauncher, so Send waits for it.
            if (activity.currentDraftKey == target && activity.pendingImport == null) {
                activity.audioLauncher = activity.lifecycleScope.launch { activity.importPickedImage(target, uri) }
            } else {
                activity.showStatus(R.string.status_reopen_conversation_composer)
            }
        } else if (uri != null && target != null) {
            // A null current draft is allowed here; only a draft for a different conversation is
            // refused.
            val current = activity.currentDraftKey
            if (current != null && current != target) {
                activity.showStatus(R.string.status_reopen_conversation_composer)
                return
            }
            // Only one image may be staged, leased or loading at a time.
            if (activity.activeLoadRequest == null &&
                activity.composerImageToken == null &&
                activity.composerImageLease == null &&
                activity.audioLauncher?.isActive != true
            ) {
                // With no loaded conversation the result is dropped without any status.
                val conversation = activity.conversation ?: return
                // The staged state is looked up by the pair (threadId, target); an invalid state
                // asks the user to reopen the composer.
                when (val resolved = stagedImageFor(conversation.threadId to target)) {
                    is ReadyLeaseState -> {
                        val request = MediaRequests.parse("picker", listOf("image/jpeg", uri.toString()))
                        if (request !is ParsedMediaRequest) {
                            activity.showStatus(R.string.image_request_invalid)
                            return
                        }
                        // The granted slot is handed to the loader, so the lease stays with this
                        // target while the image loads.
                        when (val slot = activity.imageLeaseGate.acquire(LeaseAction.ADOPT, TargetLeaseOwner(target))) {
                            is LeaseGranted -> {
                                // The target is recorded and the job stored before updateControls
                                // runs, so the controls see the load as in progress.
                                activity.pendingImageTarget = target
                                activity.audioLauncher = activity.lifecycleScope.launch {
                                    activity.loadPickedImage(resolved.value, request.request, slot, target, uri)
                                }
                                activity.updateControls()
                            }
                            LeaseDenied -> activity.showStatus(R.string.image_load_failed)
                        }
                    }
                    is InvalidLeaseState -> activity.showStatus(R.string.status_reopen_conversation_composer)
                }
                // Returning here means the busy message below is shown only when the single-image
                // guard fails.
                return
            }
            activity.showStatus(R.string.image_attachment_busy)
        } else if (uri != null) {
            // A URI with no recorded target has no composer to attach to; a null URI, as from a
            // cancelled picker, shows nothing.
            activity.showStatus(R.string.composer_context_unavailable)
        }
    }

    private fun handleAudioPickerResult(uri: Uri?) {
        val target = activity.audioPickerTarget
        activity.audioPickerTarget = null
        // An audio pick for a conversation that is no longer the current draft is dropped
        // silently.
        if (uri != null && target != null && target == activity.currentDraftKey) {
            activity.lifecycleScope.launch { AudioAttachmentLoader(activity, uri, null).invoke(this, null) }
        }
    }

    private fun handleRecorderResult(granted: Boolean) {
        if (granted) {
            activity.startVoiceRecording()
        } else {
            activity.showStatus(R.string.error_audio_permission_denied)
        }
    }
}
