/*
 * Sends the composer draft as a group MMS. It first waits for the draft, stops the audio jobs,
 * then rechecks that the draft is unchanged. There are three paths: image and audio sent together,
 * image alone adopted and then sent through an outgoing lease, or audio alone. It returns Attempt,
 * LeasedAttempt, ImageFailure or null.
 */
package app.messaging3

import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import targets.GroupTargets

/**
 * Sends [text] with the staged image and/or the audio draft to [conversation] as a group MMS.
 * Returns null when the draft changed while the given jobs were awaited.
 */
internal suspend fun ConversationActivity.sendMms(
    mode: Int,
    expectedThreadVersion: Long,
    conversation: ConversationRef,
    stagedItem: Staged?,
    text: String,
    draftReady: Deferred<*>,
    audioPreparationJob: Job?,
    audioCleanupJob: Job?,
): Any? {
    // The draft must be ready and both audio jobs fully stopped before any state is read, so the
    // checks below see settled values.
    draftReady.await()
    audioPreparationJob?.cancelAndJoin()
    audioCleanupJob?.cancelAndJoin()

    // Each null return means the draft moved on during the waits, and no failure message is
    // produced.
    if (currentDraftKey != conversation) return null
    if (!isDraftDiscardable(conversation, text)) return null
    if (composerItem != stagedItem ||
        composerImageToken != null ||
        composerImageRestoreInvalid ||
        !isTextCurrent(text, expectedThreadVersion)
    ) {
        return null
    }
    // A missing conversation is reported as an image load failure, even when only audio is being
    // sent.
    val conv = this.conversation ?: return ImageFailure(R.string.image_load_failed)
    val audio = audioDraft
    val threadId = conv.threadId

    if (stagedItem != null) {
        if (audio != null) {
            // Image and audio are both ready: send them together.
            val stagedImage = stagedItem as? ImageAttachmentSpec ?: return ImageFailure(R.string.image_load_failed)
            val result = groupMmsComposerWorkflow.sendGroup(
                recipients = GroupTargets.recipientsOf(conversation, threadId),
                text = text,
                attachments = listOf(stagedImage.imageAttachment, audio),
                mode = mode,
                sendTimestamp = System.currentTimeMillis(),
            ).result
            return Attempt(result, stagedImage.imageAttachment)
        }
        // The token stored on the lease wins; the staged descriptor's token is the fallback.
        val reservation = composerImageLease?.store?.token
            ?: stagedItem.descriptor.token
        val awaited = groupMmsComposerImageLeaseCoordinator.adoptImage(
            target = conversation,
            thread = GroupTargets.recipientsOf(conversation, threadId),
            token = reservation,
            body = text,
        )
        // Any adoption result other than AdoptedImageResult counts as a cancelled send.
        if (awaited !is AdoptedImageResult) {
            return ImageFailure(R.string.image_send_cancelled)
        }
        // The adopted state and image are written back before the lease is obtained, and the lease
        // receives that same state.
        setComposerTargetState(awaited.state)
        composerItem = awaited.image
        val sendTimestamp = System.currentTimeMillis()
        val leased = groupMmsComposerImageOutgoingCoordinator.obtainLease(
            GroupTargets.recipientsOf(conversation, threadId),
            reservation,
            awaited.state,
            mode,
            sendTimestamp,
        )
        return LeasedAttempt(leased)
    }

    // With nothing staged, only the audio draft is sent, and the Attempt carries no image.
    val result = groupMmsComposerWorkflow.sendGroup(
        recipients = GroupTargets.recipientsOf(conversation, threadId),
        text = text,
        attachments = listOf(audio),
        mode = mode,
        sendTimestamp = System.currentTimeMillis(),
    ).result
    return Attempt(result, null)
}
