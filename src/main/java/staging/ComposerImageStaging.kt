package staging

import app.composer.image.ContentDigest
import app.composer.image.HexUtils
import app.messaging3.ComposerTarget
import app.messaging3.LeaseResult
import app.mms2.DraftAttachment
import keys.draftKey
import recipients.validateRecipients
import java.security.MessageDigest

/**
 * The lease a thread's staged composer image is kept under: the image lease target of the thread's
 * recipients for [key]'s target (ready with its binding and conversation owner key, or invalid).
 */
internal fun stagedImageFor(key: Pair<Long, ComposerTarget>): LeaseResult =
    validateRecipients(draftKey(key.first, key.second))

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
