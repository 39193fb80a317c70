/*
 * Checks an MMS text-group draft and, when every check passes, packages it as a prepared draft
 * with normalized recipients, a SMIL layout and a total payload size. validateDraft drives the
 * flow: it checks the timestamp, hands recipients to validateRecipients, checks the body, runs
 * validateAttachment on each attachment, then builds SMIL with buildSmil and sizes the whole
 * payload. Each check returns at the first failure, so one call reports one problem, named by a
 * field path. Recipient failures come back as WriteFailure and are rewrapped into DraftFailure, so
 * callers of validateDraft see one result type.
 */
package app.mms2

import app.executors.MessagingUtils
import app.mms3.AddressType2
import identity.IdentityBounds
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import mms.staging.JpegParser

internal object DraftValidation {
    const val MAX_ATTACHMENTS = 32
    /**
     * 8 MiB, that is 8,388,608 bytes; it bounds each attachment on its own and also the summed
     * draft payload.
     */
    const val MAX_DRAFT_BYTES = 8 * 1024 * 1024L
    /**
     * Bound on the body's UTF-8 byte count, checked after the code-point count.
     */
    const val MAX_TEXT_BYTES = 32768
    const val MAX_RECIPIENTS = 128
    /**
     * Only these three types pass validateAttachment, and attachmentFileName maps exactly these
     * three to extensions.
     */
    val SUPPORTED_CONTENT_TYPES: Set<String> = setOf("image/jpeg", "audio/3gpp", "audio/amr")

    fun validateDraft(input: ReconcileInput): ReconcileResult {
        if (input.updatedAtMillis < 1000L) {
            return failureOf("updatedAtMillis", "Draft timestamp must be at least one second")
        }
        return when (val target = validateRecipients(input.target)) {
            is WriteFailure -> failureOf(target.reason.field, target.reason.detail)
            is Success -> {
                val text = input.text
                if (text.isEmpty()) return failureOf("text", "MMS draft body must not be empty")
                if (0.toChar() in text) return failureOf("text", "MMS draft body must not contain NUL")
                // Counts code points, so a surrogate pair counts once; the byte bound below is
                // still needed because, for example, "a😀" is 2 code points but 5 UTF-8 bytes.
                if (text.codePointCount(0, text.length) > 32768) {
                    return failureOf("text", "Draft body exceeds the provider text bound")
                }
                // A strict encoder reports unpaired surrogates instead of replacing them, so
                // malformed text fails here; remaining() on the encoded buffer is the byte count.
                val textBytes = try {
                    Charsets.UTF_8.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(text))
                        .remaining()
                } catch (_: CharacterCodingException) {
                    null
                }
                    ?: return failureOf("text", "Draft body contains malformed Unicode")
                if (textBytes > MAX_TEXT_BYTES) {
                    return failureOf("text", "Draft body exceeds the provider UTF-8 byte bound")
                }
                val attachments = input.attachments
                if (attachments.size > MAX_ATTACHMENTS) {
                    return failureOf("attachments", "Draft attachment count exceeds $MAX_ATTACHMENTS")
                }
                // Stops at the first bad attachment and prefixes its relative field name, so a bad
                // JPEG at index 2 reports attachments[2].data; the return leaves validateDraft
                // because forEachIndexed is inline.
                attachments.forEachIndexed { index, attachment ->
                    validateAttachment(attachment)?.let {
                        return failureOf(
                            "attachments[$index].${it.reason.field}",
                            it.reason.detail
                        )
                    }
                }
                // SMIL is built before sizing because its bytes count toward the 8 MiB total.
                val smil = buildSmil(attachments)
                // Total is SMIL bytes plus body bytes plus every attachment's raw data size,
                // summed as Long.
                val totalBytes = smil.toByteArray(Charsets.UTF_8).size.toLong() + textBytes +
                    attachments.sumOf { it.getData().size.toLong() }
                if (totalBytes > MAX_DRAFT_BYTES) {
                    return failureOf("attachments", "Draft payload exceeds the 8 MiB bound")
                }
                // The prepared draft carries the normalized, sorted recipients rather than the
                // input list, together with the computed total size.
                DraftSuccess(
                    PreparedMmsTextDraft(
                        target.value.expectedThreadId,
                        target.value.recipients,
                        text,
                        smil,
                        input.updatedAtMillis,
                        totalBytes,
                        attachments
                    )
                )
            }
        }
    }

    /**
     * Returns Success with the thread ID and a sorted list of unique normalized addresses, or a
     * WriteFailure naming the first bad recipient index.
     */
    fun validateRecipients(target: ThreadRecipients): ReconciliationOutcome {
        if (target.threadId <= 0) {
            return errorOf("expectedThreadId", "Authoritative thread ID must be positive")
        }
        val recipients = target.recipients
        // The raw count is checked first; an empty list and a list over 128 get different
        // messages.
        if (recipients.size !in 1..MAX_RECIPIENTS) {
            return errorOf(
                "recipients",
                if (recipients.isEmpty()) "MMS requires at least one recipient" else "Recipient count exceeds $MAX_RECIPIENTS"
            )
        }
        val normalized = ArrayList<String>(recipients.size)
        val unique = HashSet<String>()
        recipients.forEachIndexed { index, raw ->
            if (!IdentityBounds.fitsProviderBound(raw)) {
                return errorOf("recipients[$index]", "Recipient exceeds the provider identity bound")
            }
            // Parsing can change the address, so the bound, byte and uniqueness checks below run
            // on the parsed value, not the raw one.
            when (val parsed = MessagingUtils.parseAddress(raw)) {
                is InvalidAddress -> return errorOf(
                    "recipients[$index]",
                    parsed.detail
                )

                is Normalized -> {
                    // Untyped and PLMN-typed addresses pass; any other address type is rejected.
                    if (parsed.addressType != null && parsed.addressType != AddressType2.PLMN) {
                        return errorOf(
                            "recipients[$index]",
                            "Typed IP recipients are not supported by text-group drafts"
                        )
                    }
                    val value = parsed.value
                    if (!IdentityBounds.fitsProviderBound(value)) {
                        return errorOf(
                            "recipients[$index]",
                            "Normalized recipient exceeds the provider identity bound"
                        )
                    }
                    // Same strict UTF-8 encoding as the body; a normalized value over 2048 bytes
                    // is rejected.
                    val bytes = try {
                        Charsets.UTF_8.newEncoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .encode(CharBuffer.wrap(value))
                            .remaining()
                    } catch (_: CharacterCodingException) {
                        null
                    }
                        ?: return errorOf(
                            "recipients[$index]",
                            "Normalized recipient contains malformed Unicode"
                        )
                    if (bytes > 2048) {
                        return errorOf(
                            "recipients[$index]",
                            "Normalized recipient exceeds the provider UTF-8 byte bound"
                        )
                    }
                    // Duplicates are found after normalization, so two different raw strings that
                    // parse to the same value fail at the later index.
                    if (!unique.add(value)) {
                        return errorOf(
                            "recipients[$index]",
                            "Recipients must be unique after normalization"
                        )
                    }
                    normalized += value
                }
            }
        }
        // Sorting makes the result independent of input order, for example [b, a] becomes [a, b].
        normalized.sort()
        if (normalized.size !in 1..MAX_RECIPIENTS) {
            return errorOf("recipients", "MMS requires at least one unique recipient")
        }
        return Success(
            PreparedMmsTextDraftTarget(
                target.threadId,
                normalized
            )
        )
    }

    /**
     * Builds one par of 5000 ms whose first element references the text part cid:text-0, then one
     * element per attachment in list order.
     */
    fun buildSmil(attachments: List<DraftAttachment>): String {
        if (attachments.isEmpty()) {
            // Same string the general path below would produce with no attachments.
            return "<smil><body><par dur=\"5000ms\"><text src=\"cid:text-0\"/></par></body></smil>"
        }
        val parts = StringBuilder("<text src=\"cid:text-0\"/>")
        attachments.forEachIndexed { index, attachment ->
            val content = attachmentContentId(index)
            val tag = if (attachment.contentType.startsWith("audio/")) "audio" else "img"
            // Strips the angle brackets from the content ID, so a jpeg then an amr attachment
            // yield <img src="cid:attachment-0"/><audio src="cid:attachment-1"/>.
            parts.append("<$tag src=\"cid:${content.substringAfter("<").substringBefore(">")}\"/>")
        }
        return "<smil><body><par dur=\"5000ms\">$parts</par></body></smil>"
    }

    /**
     * Returns null when the attachment passes; failure field names are relative, and validateDraft
     * prefixes them with the attachment index.
     */
    fun validateAttachment(attachment: DraftAttachment): DraftFailure? {
        if (attachment.contentType !in SUPPORTED_CONTENT_TYPES) {
            return failureOf("contentType", "Draft attachment must use a supported content type")
        }
        if (attachment.getData().isEmpty()) {
            return failureOf("data", "Draft attachment must not be empty")
        }
        if (attachment.getData().size > MAX_DRAFT_BYTES) {
            return failureOf("data", "Draft attachment exceeds the 8 MiB bound")
        }
        // Only JPEG data is parsed for dimensions; audio data is checked for emptiness and size
        // alone.
        if (attachment.contentType == "image/jpeg") {
            JpegParser.dimensions(attachment.contentType, attachment.getData())
                ?: return failureOf("data", "Draft image has invalid JPEG dimensions")
        }
        return null
    }

    /**
     * Angle-bracketed, index-based ID; buildSmil strips the brackets for its cid references.
     */
    fun attachmentContentId(index: Int): String = "<attachment-$index>"

    fun attachmentFileName(index: Int, contentType: String): String {
        // Covers exactly SUPPORTED_CONTENT_TYPES; any other type throws IllegalStateException
        // through error.
        val extension = when (contentType) {
            "image/jpeg" -> "jpg"
            "audio/3gpp" -> "3gp"
            "audio/amr" -> "amr"
            else -> error("Unsupported draft attachment content type")
        }
        return "attachment-$index.$extension"
    }

    /**
     * Draft-level failure shape returned by validateDraft and validateAttachment.
     */
    fun failureOf(field: String, detail: String) = DraftFailure(
        DraftValidationFailure(field, detail)
    )

    /**
     * Recipient-level failure shape returned by validateRecipients; validateDraft converts it
     * keeping the same field and detail.
     */
    fun errorOf(field: String, detail: String) = WriteFailure(
        DraftInvalidInput(field, detail)
    )
}
