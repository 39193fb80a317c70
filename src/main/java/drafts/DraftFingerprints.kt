package drafts

import app.mms2.DraftAttachment
import app.mms2.DraftValidation
import app.mms2.PreparedMmsTextDraftTarget
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The fingerprint an MMS text draft's content is recorded under when it is promoted
 * (MmsTextEvidence.fingerprint), so the composer can tell whether it still shows that content.
 */
object DraftFingerprints {
    /**
     * SHA-256 (hex) over the draft key, the thread and its normalized recipients, the text and each
     * part's type and bytes, each field length-prefixed; null when a part is not a valid draft attachment.
     */
    fun of(draftKey: String, target: PreparedMmsTextDraftTarget, text: String, parts: List<DraftAttachment>): String? {
        if (parts.any { DraftValidation.validateAttachment(it) != null }) return null
        val digest = MessageDigest.getInstance("SHA-256")
        fun field(bytes: ByteArray) {
            digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
            digest.update(bytes)
        }
        field(draftKey.toByteArray(Charsets.UTF_8))
        field(target.expectedThreadId.toString().toByteArray(Charsets.UTF_8))
        target.recipients.forEach { field(it.toByteArray(Charsets.UTF_8)) }
        field(text.toByteArray(Charsets.UTF_8))
        parts.forEach {
            field(it.contentType.toByteArray(Charsets.UTF_8))
            field(it.getData())
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
