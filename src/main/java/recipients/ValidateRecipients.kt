package recipients

import app.composer.image.DerivedBinding
import app.composer.image.ImageOwnerKeys
import app.composer.image.InvalidRecipientsResult
import app.composer.image.NoTargetResult
import app.composer.image.TooLargeResult
import app.messaging3.GroupMmsComposerLeaseTarget
import app.messaging3.InvalidLeaseState
import app.messaging3.LeaseResult
import app.messaging3.ReadyLeaseState
import app.mms2.DraftInvalidInput
import app.mms2.ThreadRecipients

/**
 * The image lease target of a thread's recipients: its recipients trimmed, distinct and sorted,
 * bound to the thread ([ReadyLeaseState] with the conversation owner key), or [InvalidLeaseState]
 * when they do not bind (a direct thread, a bad thread id, too many or malformed recipients).
 */
internal fun validateRecipients(input: ThreadRecipients): LeaseResult {
    val recipients = input.recipients.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
    return when (val resolution = ImageOwnerKeys.targetBinding(input.threadId, recipients)) {
        is DerivedBinding -> ReadyLeaseState(
            GroupMmsComposerLeaseTarget(
                ThreadRecipients(input.threadId, recipients),
                resolution.binding,
                ImageOwnerKeys.conversationOwner(resolution.binding),
            ),
        )
        InvalidRecipientsResult ->
            InvalidLeaseState(DraftInvalidInput("recipients", "The normalized recipient set is invalid"))
        TooLargeResult ->
            InvalidLeaseState(DraftInvalidInput("recipients", "The normalized recipient set exceeds the lease bound"))
        NoTargetResult ->
            InvalidLeaseState(DraftInvalidInput("recipients", "The recipient set has no image lease binding"))
        else -> InvalidLeaseState(DraftInvalidInput("recipients", "The recipient set has no image lease binding"))
    }
}
