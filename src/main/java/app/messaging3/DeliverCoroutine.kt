/*
 * Passes the text, target and generation on to saveDraft with a final false argument, and does
 * nothing else.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

internal suspend fun ConversationActivity.deliver(
    text: String,
    accepted: ComposerTarget,
    generation: Long
) {
    saveDraft(accepted, text, generation, false)
}
