/*
 * Computes SHA-256 signatures that a draft promotion manifest is built from. Each digest starts
 * with a NUL-terminated domain prefix and the token, followed by a fixed encoding of one address
 * or one part. buildPromotion checks its inputs first, then builds the address list: a FROM entry
 * followed by one TO entry per recipient. It then adds a SMIL part, a text part and one part per
 * attachment, and passes everything to buildSignature. Any failed check or any string that fails
 * strict encoding makes the whole result null.
 */
package app.mms2

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

public object PromotionTokens {
    public fun buildPromotion(
        token: String,
        recipients: List<String>,
        text: String,
        attachments: List<DraftAttachment>,
    ): MmsTextDraftPromotionManifest? {
        // Recipients must number 1 to 128, be sorted and be distinct. For example, ["b", "a"]
        // fails because it differs from its sorted form. Any attachment that fails
        // validateAttachment also rejects the whole build.
        if (recipients.size !in 1..128 ||
            recipients != recipients.sorted() ||
            recipients.toSet().size != recipients.size ||
            (attachments.isNotEmpty() && attachments.any { DraftValidation.validateAttachment(it) != null })
        ) return null
        val addresses = buildAddresses(token, recipients) ?: return null
        val parts = ArrayList<PromotionPartSignature>(attachments.size + 2)
        parts += buildPart(
            token, -1, "application/smil", "smil.xml", "<smil>", "smil.xml",
            DraftValidation.buildSmil(attachments),
        ) ?: return null
        // Sequence numbers are fixed: the SMIL part uses -1, the text part 0, and attachment n
        // (counting from zero) uses n + 1.
        parts += buildPart(token, 0, "text/plain", "text-0.txt", "<text-0>", "text-0.txt", text) ?: return null
        attachments.forEachIndexed { index, attachment ->
            parts += partToken(token, index + 1, attachment) ?: return null
        }
        return buildSignature(token, addresses, parts)
    }

    public fun buildAddresses(token: String, recipients: List<String>): ArrayList<AddressSignature>? {
        if (recipients.size !in 1..128 ||
            recipients != recipients.sorted() ||
            recipients.toSet().size != recipients.size
        ) return null
        val addresses = ArrayList<AddressSignature>(recipients.size + 1)
        // The FROM entry always hashes the same literal value, so its digest depends only on the
        // token.
        addresses += addressToken(token, AddressRole.FROM, "insert-address-token") ?: return null
        for (recipient in recipients) addresses += addressToken(token, AddressRole.TO, recipient) ?: return null
        return addresses
    }

    // The attachment data enters the part digest only as its own SHA-256.
    public fun partToken(token: String, index: Int, attachment: DraftAttachment): PromotionPartSignature? {
        if (DraftValidation.validateAttachment(attachment) != null) return null
        // The sequence number counts from 1, but the file-name and content-id helpers are given
        // index - 1. Sequence 1 therefore uses file index 0.
        val fileIndex = index - 1
        val data = attachment.data
        // The raw attachment bytes are hashed once here, and only this 32-byte result is fed into
        // the part digest, after the data size.
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val digestState = MessageDigest.getInstance("SHA-256")
        digestState.update(PART_DOMAIN)
        digestState.update(token.toByteArray(Charsets.US_ASCII))
        digestState.updateDigestInt(index)
        if (!digestState.updateWithString(attachment.contentType) ||
            !digestState.updateWithString(DraftValidation.attachmentFileName(fileIndex, attachment.contentType))
        ) return null
        digestState.update(0)
        if (!digestState.updateWithString(DraftValidation.attachmentContentId(fileIndex)) ||
            !digestState.updateWithString(DraftValidation.attachmentFileName(fileIndex, attachment.contentType))
        ) return null
        // The fixed marker bytes differ by part kind: attachments write 2 then 0, while buildPart
        // writes 1 then the integer 106. An attachment digest therefore cannot equal a text-part
        // digest for the same fields.
        digestState.update(0)
        digestState.update(0)
        digestState.update(0)
        digestState.update(0)
        digestState.update(2)
        digestState.update(0)
        digestState.updateDigestInt(data.size)
        digestState.update(digest)
        return PromotionPartSignature(
            sequence = index,
            digest = digestState.digest().toPromotionDigest(),
        )
    }

    private fun buildPart(
        token: String,
        index: Int,
        charset: String?,
        contentType: String?,
        contentId: String?,
        fileName: String?,
        value: String,
    ): PromotionPartSignature? {
        val data = value.utf8Bytes() ?: return null
        // The UTF-8 size is capped at 32768 bytes. Larger SMIL or text makes the whole promotion
        // null.
        if (data.size > 32768) return null
        val digestState = MessageDigest.getInstance("SHA-256")
        digestState.update(PART_DOMAIN)
        digestState.update(token.toByteArray(Charsets.US_ASCII))
        digestState.updateDigestInt(index)
        if (!digestState.updateWithString(charset) ||
            !digestState.updateWithString(contentType)
        ) return null
        digestState.update(0)
        if (!digestState.updateWithString(contentId) ||
            !digestState.updateWithString(fileName)
        ) return null
        digestState.update(0)
        digestState.update(0)
        digestState.update(0)
        digestState.update(0)
        digestState.update(1)
        digestState.updateDigestInt(106)
        digestState.updateDigestInt(data.size)
        digestState.update(data)
        return PromotionPartSignature(
            sequence = index,
            digest = digestState.digest().toPromotionDigest(),
        )
    }

    private fun addressToken(token: String, role: AddressRole, value: String): AddressSignature? {
        val address = value.utf8Bytes() ?: return null
        val digestState = MessageDigest.getInstance("SHA-256")
        digestState.update(ADDRESS_DOMAIN)
        digestState.update(token.toByteArray(Charsets.US_ASCII))
        // The role byte separates FROM and TO digests for the same token and value.
        digestState.update(role.value.toByte())
        digestState.update(1)
        digestState.updateDigestInt(106)
        digestState.updateDigestInt(address.size)
        digestState.update(address)
        return AddressSignature(
            role = role,
            digest = digestState.digest().toPromotionDigest(),
        )
    }

    /**
     * A null string writes a single 0 byte, while any string, including an empty one, writes 1
     * followed by its length and bytes, so null and "" hash differently. It returns false on an
     * encoding failure, and the callers turn that into null.
     */
    private fun MessageDigest.updateWithString(value: String?): Boolean {
        if (value == null) {
            update(0)
            return true
        }
        val bytes = value.utf8Bytes() ?: return false
        update(1)
        updateDigestInt(bytes.size)
        update(bytes)
        return true
    }

    // Strict UTF-8: malformed or unmappable input gives null.
    private fun String.utf8Bytes(): ByteArray? = try {
        val buffer = StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(this))
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        bytes
    } catch (error: CharacterCodingException) {
        null
    }

    /**
     * SHA-256 output is 32 bytes, so checkNotNull should never see null here. If it did, it would
     * throw IllegalStateException.
     */
    private fun ByteArray.toPromotionDigest(): MmsPromotionDigest =
        checkNotNull(takeIf { it.size == 32 }?.let { MmsPromotionDigest(it) })

    /**
     * The distinct domain prefixes keep address digests and part digests apart even when the bytes
     * that follow are identical.
     */
    private val ADDRESS_DOMAIN: ByteArray = "jenna:mms-promotion:v1:address\u0000".toByteArray(Charsets.US_ASCII)
    private val PART_DOMAIN: ByteArray = "jenna:mms-promotion:v1:part\u0000".toByteArray(Charsets.US_ASCII)
}
