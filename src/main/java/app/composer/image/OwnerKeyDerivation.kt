/*
 * Turns a flow kind and an ordered list of possibly null recipients into a hex owner key, or a
 * typed failure. deriveOwnerKey checks characters and size limits, encodes recipients with a
 * strict UTF-8 encoder, then hashes length-prefixed fields under a fixed domain tag with SHA-256,
 * keeping 16 bytes.
 */
package app.composer.image

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal object OwnerKeyDerivation {
  private const val DOMAIN_TAG = "ExampleChat/composer-image-import-owner/v1"
  // Per-recipient byte limit, total recipient-set byte limit and recipient-count limit.
  private const val MAX_RECIPIENT_BYTES = 32 * 1024
  private const val MAX_RECIPIENT_SET_BYTES = 256 * 1024
  private const val MAX_RECIPIENTS = 130

  fun deriveOwnerKey(
    flowKind: String,
    canonicalRecipients: List<String?>,
  ): DeriveResult {
    // Only lowercase ASCII letters, digits, dot, underscore and hyphen pass, so "Group" fails on
    // its capital.
    if (flowKind.isEmpty() || !flowKind.all { it in 'a'..'z' || it in '0'..'9' || it in "._-" }) {
      return InvalidFlowKindFailure
    }
    // After the check above, every byte is ASCII, so the 64-byte limit means at most 64
    // characters.
    val flowBytes = flowKind.utf8Bytes() ?: return InvalidRecipientFailure
    if (flowBytes.size > 64) return TooLargeFailure
    if (canonicalRecipients.size > MAX_RECIPIENTS) return TooManyRecipientsFailure
    var recipientBytes = 0
    // The first unencodable or oversized recipient returns from deriveOwnerKey itself; nulls count
    // no bytes.
    val recipients = canonicalRecipients.map { recipient ->
      val bytes = recipient?.utf8Bytes()
      if (recipient != null && bytes == null) return InvalidRecipientFailure
      if (bytes != null) {
        if (bytes.size > MAX_RECIPIENT_BYTES) return TooLargeFailure
        recipientBytes += bytes.size
        if (recipientBytes > MAX_RECIPIENT_SET_BYTES) return TooLargeFailure
      }
      bytes
    }
    val collision = MessageDigest.getInstance("SHA-256").run {
      // Every field is length-prefixed; a null recipient is written as length -1 so it stays
      // distinct from any literal text.
      update(DOMAIN_TAG.toByteArray(StandardCharsets.US_ASCII))
      // Sizes are 4-byte big-endian, so a 3-byte recipient is preceded by 00 00 00 03.
      update(flowBytes.size.toBytes())
      update(flowBytes)
      update(recipients.size.toBytes())
      recipients.forEach { recipient ->
        if (recipient == null) update((-1).toBytes()) else {
          update(recipient.size.toBytes())
          update(recipient)
        }
      }
      digest()
    }
    // The first 16 bytes of the digest form the owner key.
    val prefix = collision.copyOf(16)
    require(prefix.size == 16)
    return DerivedOwnerState(LeaseOwnerKey(HexUtils.bytesToHex(prefix)))
  }

  /**
   * A fresh encoder reports malformed input, so an unpaired surrogate yields null.
   */
  fun String.utf8Bytes(): ByteArray? {
    val encoder = StandardCharsets.UTF_8.newEncoder()
    return try {
      val buffer = encoder.encode(CharBuffer.wrap(this))
      ByteArray(buffer.remaining()).also(buffer::get)
    } catch (_: CharacterCodingException) {
      null
    }
  }

  fun Int.toBytes(): ByteArray = ByteBuffer.allocate(4).putInt(this).array()
}
