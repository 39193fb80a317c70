/*
 * Checks an outgoing draft against a carrier policy and returns one of three outcomes: rejected,
 * send as SMS, or send as MMS. Recipients from the to, cc and bcc lists share one role map, so
 * each canonical address is kept once, under the first role it appears in. Failures go into one
 * list, which is checked at two gates: after the recipient and content checks, and again after the
 * size, attachment and MIME checks. Between the gates, a single-recipient text-only draft becomes
 * SendAsSms unless a carrier threshold moves it onto the MMS path.
 */
package app.draft

import app.mms2.InvalidAddress
import app.mms2.Normalized
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object DraftValidator {

    fun validate(
        draft: OutgoingMessageDraft,
        policy: OutgoingMmsCarrierPolicy
    ): ValidationOutcome {
        val failures = arrayListOf<DraftValidationFailure>()
        // The three calls below share this map in TO, CC, BCC order, so an address listed in both
        // to and cc stays a to recipient and the cc entry is reported.
        val recipientRoles = linkedMapOf<String, RecipientRole>()
        val to = collectRecipients(draft.to, RecipientRole.TO, recipientRoles, failures)
        val cc = collectRecipients(draft.cc, RecipientRole.CC, recipientRoles, failures)
        val bcc = collectRecipients(draft.bcc, RecipientRole.BCC, recipientRoles, failures)

        val self = linkedSetOf<String>()
        draft.selfAddresses.forEachIndexed { index, raw ->
            when (val parsed = app.executors.MessagingUtils.parseAddress(raw)) {
                is Normalized -> self += parsed.value
                is InvalidAddress -> failures += InvalidRecipient(RecipientRole.SELF, index, parsed.detail)
            }
        }
        // The list has no duplicates, because collectRecipients adds an address only the first
        // time the shared map sees it.
        val recipients = to + cc + bcc
        recipients.forEach { address -> if (address in self) failures += SelfRecipient(address) }
        if (recipients.isEmpty()) failures += NoRecipients
        if (recipients.size > policy.recipientLimit) {
            failures += RecipientLimitExceeded(recipients.size, policy.recipientLimit)
        }

        val text = draft.text.nonEmpty()
        val subject = draft.subject.nonEmpty()
        val attachments = draft.attachments
        if (text == null && subject == null && attachments.isEmpty()) failures += EmptyMessage

        var mmsRequirements = linkedSetOf<CarrierRequirement>()
        if (recipients.size > 1) mmsRequirements += CarrierRequirement.MULTIPLE_RECIPIENTS
        if (subject != null) mmsRequirements += CarrierRequirement.SUBJECT
        if (attachments.isNotEmpty()) mmsRequirements += CarrierRequirement.ATTACHMENT
        // Two or more recipients always add MULTIPLE_RECIPIENTS, so while group MMS is off, every
        // such draft is rejected here.
        if (mmsRequirements.isNotEmpty() && recipients.size > 1 && !policy.groupMmsEnabled) {
            failures += GroupMmsDisabled
        }

        // Returning here lets the code below rely on at least one recipient and a non-empty text,
        // subject or attachment list.
        if (failures.isNotEmpty()) return RejectedList(failures.toList())

        // This branch is reached only with one recipient, no subject and no attachments, so text
        // is non-null and the error below cannot fire.
        if (mmsRequirements.isEmpty()) {
            val segmentCount = draft.smsSegmentCount
            // A segment count of zero or less is rejected on its own, since no other failure has
            // been recorded at this point.
            if (segmentCount <= 0) {
                return RejectedList(listOf(InvalidSmsSegmentCount(segmentCount)))
            }
            val requiredText = text ?: error("Required value was null.")
            val conversionRequirements = linkedSetOf<CarrierRequirement>()
            // Thresholds are inclusive: with a part threshold of 3, a text of 3 segments converts
            // to MMS.
            if (policy.smsPartConversionThreshold != null &&
                segmentCount >= policy.smsPartConversionThreshold
            ) {
                conversionRequirements += CarrierRequirement.CARRIER_SMS_PART_THRESHOLD
            }
            // The text length is compared in UTF-16 chars, not bytes.
            if (policy.smsTextConversionThreshold != null &&
                requiredText.length >= policy.smsTextConversionThreshold
            ) {
                conversionRequirements += CarrierRequirement.CARRIER_SMS_TEXT_LENGTH_THRESHOLD
            }
            if (conversionRequirements.isEmpty()) {
                return SendAsSms(recipients.first(), requiredText)
            }
            // A carrier threshold forces the plain text through MMS; the thresholds hit become its requirements.
            mmsRequirements = conversionRequirements
        }

        // Text is counted in UTF-8 bytes, so "é" adds 2; an absent text counts as 0.
        val textBytes = text?.toByteArray(StandardCharsets.UTF_8)?.size ?: 0
        policy.maxTextBytes?.let { limit ->
            if (textBytes > limit) failures += TextLimitExceeded(textBytes, limit)
        }
        val subjectCharacters = subject?.length ?: 0
        if (subjectCharacters > policy.maxSubjectCharacters) {
            failures += SubjectLimitExceeded(subjectCharacters, policy.maxSubjectCharacters)
        }
        // More than 32 attachments records a failure, but the per-attachment checks below still
        // run.
        if (attachments.size > 32) {
            failures += StatusResult(attachments.size)
        }

        attachments.forEachIndexed { index, attachment ->
            if (attachment.bytes.isEmpty()) {
                failures += InvalidAttachment(index, "data", "Attachment must not be empty")
            }
            if (
                attachment.displayName.isBlank() ||
                '\u0000' in attachment.displayName ||
                attachment.displayName.toByteArray(StandardCharsets.UTF_8).size > 255
            ) {
                failures += InvalidAttachment(index, "displayName", "Name is blank, contains NUL, or exceeds 255 UTF-8 bytes")
            }
            val mime = attachment.contentType
            // A malformed type skips the allow-list, so each attachment gets at most one
            // content-type failure.
            if (!mime.isSimpleMimeType()) {
                failures += InvalidAttachment(index, "contentType", "MIME type must be lowercase ASCII type/subtype without parameters")
            } else when {
                mime in IMAGE_MIME_TYPES -> {
                    val width = attachment.width
                    val height = attachment.height
                    // Images need positive dimensions before the policy maxima are checked; for
                    // example, 4000x3000 against a width limit of 1920 gives
                    // ImageDimensionsExceeded.
                    if (width == null || height == null || width <= 0 || height <= 0) {
                        failures += ImageDimensionsRequired(index)
                    } else if (width > policy.maxImageWidth || height > policy.maxImageHeight) {
                        failures += ImageDimensionsExceeded(
                            index,
                            width,
                            height,
                            policy.maxImageWidth,
                            policy.maxImageHeight
                        )
                    }
                }
                // Allowed audio types pass with no further check here.
                mime in AUDIO_MIME_TYPES -> Unit
                else -> failures += UnsupportedMimeType(index, mime)
            }
        }

        // Saturates at Long.MAX_VALUE instead of overflowing.
        val messageBytes = attachments.fold(textBytes.toLong()) { sum, attachment ->
            try {
                // Text of 10 bytes plus attachments of 100 and 200 bytes gives 310; once the sum
                // reaches Long.MAX_VALUE, further additions overflow and the sum stays there.
                Math.addExact(sum, attachment.bytes.size.toLong())
            } catch (_: ArithmeticException) {
                Long.MAX_VALUE
            }
        }
        // MessageLimitExceeded takes the limit first and the measured size second, the reverse
        // order of the other limit failures.
        if (messageBytes > policy.maxMessageBytes) {
            failures += MessageLimitExceeded(policy.maxMessageBytes, messageBytes)
        }

        if (failures.isNotEmpty()) return RejectedList(failures.toList())
        // The addresses keep their roles; mmsRequirements holds either the requirements derived
        // from content or, on the conversion path, only the thresholds that were hit.
        return SendAsMms(
            IssueStores.IssueStore(
                addresses = IssueStores.PathAddresses(to, cc, bcc),
                text = text,
                subject = subject,
                attachments = attachments,
                mmsRequirements = mmsRequirements
            )
        )
    }

    /**
     * Parses each raw value and returns the addresses that are new to the shared map, in input
     * order; a repeat in the same role is dropped silently, while a repeat in another role records
     * CallbackOutcome with the earlier and the later role.
     */
    private fun collectRecipients(
        rawValues: List<String>,
        role: RecipientRole,
        roleByAddress: LinkedHashMap<String, RecipientRole>,
        failures: ArrayList<DraftValidationFailure>
    ): List<String> {
        val result = arrayListOf<String>()
        rawValues.forEachIndexed { index, raw ->
            when (val parsed = app.executors.MessagingUtils.parseAddress(raw)) {
                is Normalized -> {
                    val canonical = parsed.value
                    when (val previousRole = roleByAddress.putIfAbsent(canonical, role)) {
                        null -> result += canonical
                        role -> Unit
                        else -> failures += CallbackOutcome(canonical, previousRole, role)
                    }
                }
                is InvalidAddress -> failures += InvalidRecipient(role, index, parsed.detail)
            }
        }
        return result
    }

    /**
     * Maps both null and "" to null; a string of only whitespace is kept.
     */
    private fun String?.nonEmpty(): String? = takeIf { !it.isNullOrEmpty() }

    // Lowercase printable ASCII "type/subtype" of 3..127 chars, without parameters.
    private fun String.isSimpleMimeType(): Boolean =
        length in 3..127 &&
            all { it.code in 0x21..0x7e } &&
            this == lowercase(Locale.ROOT) &&
            ';' !in this &&
            count { it == '/' } == 1 &&
            indexOf('/') in 1 until lastIndex

    /**
     * These are exact matches, so with the lowercase rule, image/JPEG is rejected as malformed
     * before it reaches this set.
     */
    private val IMAGE_MIME_TYPES = setOf("image/gif", "image/jpeg", "image/png", "image/webp")
    private val AUDIO_MIME_TYPES = setOf("audio/3gpp", "audio/amr")
}
