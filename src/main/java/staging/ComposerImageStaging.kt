package staging

import app.composer.image.ContentDigest
import app.composer.image.DerivedBinding
import app.composer.image.HexUtils
import app.composer.image.ImageOwnerKeys
import app.messaging3.ComposerTarget
import app.messaging3.GroupMmsComposerLeaseTarget
import app.messaging3.InvalidLeaseState
import app.messaging3.LeaseResult
import app.messaging3.ReadyLeaseState
import app.mms2.DraftAttachment
import app.mms2.DraftInvalidInput
import app.mms2.ThreadRecipients
import keys.draftKey
import java.security.MessageDigest

/**
 * The lease a thread's staged composer image is kept under: the target binding of the thread and
 * its sorted, distinct recipients, and the conversation owner key derived from it. Ready when the
 * recipients bind, invalid otherwise.
 */
internal fun stagedImageFor(key: Pair<Long, ComposerTarget>): LeaseResult {
    val (threadId, target) = key
    val recipients = draftKey(threadId, target).recipients.distinct().sorted()
    val resolution = ImageOwnerKeys.targetBinding(threadId, recipients)
    if (resolution !is DerivedBinding) {
        return InvalidLeaseState(DraftInvalidInput("recipients", "The recipient set has no image lease binding"))
    }
    return ReadyLeaseState(
        GroupMmsComposerLeaseTarget(
            ThreadRecipients(threadId, recipients),
            resolution.binding,
            ImageOwnerKeys.conversationOwner(resolution.binding),
        ),
    )
}

/** The identity of a draft's image attachment: the SHA-256 of its bytes. */
internal fun imageIdentity(attachment: DraftAttachment?): ContentDigest? =
    attachment?.let { ContentDigest(HexUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(it.getData()))) }

/** The draft part a content location names: "attachment-N.ext" is the part with Content-ID "<attachment-N>". */
data class ContentReference(val index: Int, val contentId: String)

fun contentReference(contentLocation: String?): ContentReference? {
    val name = contentLocation?.substringBeforeLast('.') ?: return null
    if (!name.startsWith("attachment-")) return null
    val index = name.removePrefix("attachment-").toIntOrNull()?.takeIf { it >= 0 } ?: return null
    return ContentReference(index, "<attachment-$index>")
}
