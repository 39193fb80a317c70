package staging

import app.composer.image.ContentDigest
import app.composer.image.HexUtils
import app.messaging3.ComposerTarget
import app.messaging3.LeaseResult
import app.mms2.DraftAttachment
import keys.draftKey
import recipients.validateRecipients
import java.security.MessageDigest
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import app.mms2.ThreadRecipients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lease.StagedImage
import lease.StagedImageSource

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

/**
 * The staging state of [key]'s group MMS draft in the provider: [StagedImage] with the draft's image
 * part (its first part that is neither text nor SMIL) and that part's URI, or null with no such part.
 */
internal suspend fun Context.stagingState(key: ThreadRecipients): Any? = withContext(Dispatchers.IO) {
    val draftId = contentResolver.query(
        Telephony.Mms.Draft.CONTENT_URI, arrayOf(Telephony.Mms._ID), "${Telephony.Mms.THREAD_ID} = ?",
        arrayOf(key.threadId.toString()), "${Telephony.Mms.DATE} DESC",
    )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return@withContext null
    val partId = contentResolver.draftImagePart(draftId)?.first ?: return@withContext null
    StagedImage(StagedImageSource(Uri.parse("content://mms/part/$partId"), partId))
}

/**
 * The first part of MMS [messageId] that is neither text nor SMIL layout (its image): id, content
 * type and content location, or null with no such part.
 */
internal fun ContentResolver.draftImagePart(messageId: Long): Triple<Long, String, String?>? =
    query(
        Uri.parse("content://mms/$messageId/part"),
        arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.CONTENT_LOCATION),
        null, null, "${Telephony.Mms.Part.SEQ} ASC",
    )?.use { c ->
        var found: Triple<Long, String, String?>? = null
        while (found == null && c.moveToNext()) {
            val type = c.getString(1).orEmpty()
            if (type != "text/plain" && type != "application/smil") found = Triple(c.getLong(0), type, c.getString(2))
        }
        found
    }
