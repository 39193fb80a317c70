package app.mms.draft

import android.os.Build
import app.draft.AttachmentSnapshot
import app.draft.CarrierRequirement
import app.draft.CodecFieldFailure
import app.draft.DraftValidator
import app.draft.Failure
import app.draft.OutgoingMessageDraft
import app.draft.OutgoingMmsCarrierPolicy
import app.draft.OversizeResult
import app.draft.PromotionResult
import app.draft.RejectedList
import app.draft.SendAsMms
import app.draft.SendAsSms
import app.draft.ValidPdu
import app.draft.ValidationFailures
import app.executors.MessagingUtils
import app.mms2.DraftErrorReason
import app.mms2.DraftPromotionPlan
import app.mms2.DraftValidation
import app.mms2.HeaderRole
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.PromotionChildren
import app.mms2.PromotionInspection
import app.mms2.PromotionTokens
import app.mms2.TextDraftPartRow
import app.mms3.EncodeFailure
import app.mms3.EncodedBytes
import app.mms4.MmsUtils
import app.mms5.MmsDecoder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object DraftPromoter {
    internal suspend fun promoteToPlan(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
    ): DraftPromotionPlan {
        val inspection = promoteDraftToMms(repository, evidence)
        val proof = inspection.proof

        return DraftPromotionPlan(
            source = evidence.source,
            logicalChildren = evidence.logicalChildren,
            recipients = proof.children.recipients,
            text = proof.children.text,
            attachments = proof.children.attachments,
        )
    }

    internal suspend fun promoteDraftToMms(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
    ): PromotionInspection {
        // Cancellation is checked before the first provider query so a cancelled promotion reads
        // and writes nothing.
        coroutineContext.ensureActive()
        // A missing header row is a conflict, never treated as an empty draft.
        val header = repository.queryHeader(evidence.source.messageId)
            ?: failPromotionConflict(
                evidence = evidence,
                detail = "The reserved draft provider row is absent",
            )
        val role = repository.classifyHeader(header, evidence)
            ?: failPromotionConflict(
                evidence = evidence,
                detail = "The reserved draft header identity changed",
            )
        val children = repository.buildPromotion(evidence)
        // The header is checked against the built children before either repository write runs.
        checkPromotionHeader(header, children, evidence)
        val target = PreparedMmsTextDraftTarget(
            threadId = evidence.source.expectedThreadId,
            recipients = children.recipients,
        )
        // The header role decides the write: a Draft header is promoted, a Reserved header is
        // reserved.
        val proof = when (role) {
            HeaderRole.Draft -> repository.promoteDraft(evidence, target)
            HeaderRole.Reserved -> repository.reserveDraft(evidence, target)
        }
        return PromotionInspection(role = role, target = target, proof = proof)
    }

    internal fun verifyProviderSendReq(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        children: PromotionChildren,
    ) {
        val message = MessagingUtils.buildOutgoingMessage(
            transactionId = evidence.outgoingTransactionId,
            recipients = children.recipients,
            text = children.text,
            attachments = children.attachments,
        ) ?: failPromotionConflict(
            evidence = evidence,
            detail = "Provider children cannot form the reserved SendReq",
        )

        // The recomposed bytes must match both the stored size and the SHA-256 digest; either
        // mismatch fails promotion.
        when (val composed = repository.idGenerator.composeSendRequest(message)) {
            is EncodedBytes -> if (
                composed.bytes.size != evidence.finalPduSizeBytes ||
                MmsDecoder.sha256Id(composed.bytes) != evidence.finalPduDigest
            ) {
                evidence.failState(
                    "Provider-derived SendReq bytes differ from the durable promotion evidence",
                    DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
                )
            }

            is EncodeFailure -> evidence.failState(
                "Provider-derived SendReq composition failed",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
            )
        }
    }

    internal fun TextDraftPartRow.isMatchingDraftRow(
        expectedDisposition: String?,
    ): Boolean {
        // Part rows carry a 1-based sequence while generated names and content IDs use a 0-based
        // index, so sequence 1 maps to attachment 0 and sequence 0 or below never matches.
        val attachmentIndex = sequence - 1
        // Both name and contentLocation must equal the same generated file name, and every
        // free-form field must be null, so only rows this code could have written are accepted.
        return attachmentIndex >= 0 &&
            contentType in DraftValidation.SUPPORTED_CONTENT_TYPES &&
            charset == null &&
            name == DraftValidation.attachmentFileName(attachmentIndex, contentType) &&
            filename == null &&
            contentId == DraftValidation.attachmentContentId(attachmentIndex) &&
            contentLocation == DraftValidation.attachmentFileName(attachmentIndex, contentType) &&
            contentDisposition == expectedDisposition &&
            contentTypeStart == null &&
            contentTypeParameter == null &&
            text == null
    }

    internal fun verifyInspectedPromotion(
        plan: DraftPromotionPlan,
        evidence: MmsTextDraftPromotionEvidence,
        policy: OutgoingMmsCarrierPolicy,
        codec: MmsUtils,
    ): PromotionResult {
        // Checks run in order: source identity, canonical rebuild, plan against canonical,
        // evidence against canonical, then subscription.
        if (plan.source != evidence.source) {
            return textSource(
                "Inspected promotion source does not match durable evidence",
            )
        }
        val canonicalChildren = PromotionTokens.buildPromotion(
            tokenKey = evidence.source.token,
            recipients = plan.recipients.toList(),
            text = plan.text,
            attachments = plan.attachments.toList(),
        ) ?: return textSource(
            "Inspected promotion content is not canonical",
        )
        // The plan and the durable evidence must each equal the manifest rebuilt from content, not
        // just equal each other.
        if (plan.logicalChildren != canonicalChildren) {
            return textSource(
                "Inspected child manifest does not match inspected content",
            )
        }
        if (evidence.logicalChildren != canonicalChildren) {
            return textSource(
                "Inspected child manifest does not match durable evidence",
            )
        }
        if (policy.subscriptionId != evidence.selectedSubscriptionId) {
            return textSource(
                "Current carrier policy is for a different subscription",
            )
        }

        // Validation runs again against the current policy because the carrier rules may differ
        // from those used when the evidence was recorded.
        val finalDecision = DraftValidator.validate(
            draft = OutgoingMessageDraft(
                to = plan.recipients.toList(),
                text = plan.text,
                attachments = plan.attachments.toList().mapIndexed { index, attachment ->
                    AttachmentSnapshot(
                        contentType = attachment.contentType,
                        fileName = DraftValidation.attachmentFileName(
                            sequence = index,
                            contentType = attachment.contentType,
                        ),
                        data = attachment.getData(),
                    )
                },
                smsSegmentCount = evidence.smsSegmentCount,
            ),
            policy = policy,
        )
        val pdu = when (finalDecision) {
            is SendAsMms -> {
                // Multiple recipients take precedence over attachments, so a group message with
                // files is checked only for MULTIPLE_RECIPIENTS.
                val requirement = when {
                    plan.recipients.toList().size > 1 -> {
                        CarrierRequirement.MULTIPLE_RECIPIENTS
                    }

                    plan.attachments.toList().isNotEmpty() -> {
                        CarrierRequirement.ATTACHMENT
                    }

                    else -> null
                }
                val message = finalDecision.message
                if (requirement != null && requirement !in message.requirements) {
                    return textSource(
                        "Carrier validation did not prove the required MMS route",
                    )
                }
                // A single-recipient, attachment-free draft is MMS only because an SMS threshold
                // pushed it there, so one of those two requirements must appear.
                if (
                    requirement == null &&
                    CarrierRequirement.CARRIER_SMS_PART_THRESHOLD !in message.requirements &&
                    CarrierRequirement.CARRIER_SMS_TEXT_LENGTH_THRESHOLD !in message.requirements
                ) {
                    return textSource(
                        "Carrier validation did not prove direct SMS-to-MMS conversion",
                    )
                }
                // Carrier validation may only pass recipients through unchanged; any cc or bcc
                // entry counts as a change.
                if (
                    message.recipientsBinding.recipients != plan.recipients.toList() ||
                    message.recipientsBinding.cc.isNotEmpty() ||
                    message.recipientsBinding.bcc.isNotEmpty()
                ) {
                    return textSource(
                        "Carrier validation changed the inspected recipients",
                    )
                }
                if (message.text != plan.text || message.subject != null) {
                    return textSource(
                        "Carrier validation changed the inspected text content",
                    )
                }
                val finalAttachments = message.attachments
                val snapshots = plan.attachments.toList()
                if (finalAttachments.size != snapshots.size) {
                    return textSource(
                        "Carrier validation changed the exact inspected attachment count",
                    )
                }
                snapshots.forEachIndexed { index, snapshot ->
                    val final = finalAttachments[index]
                    val expectedName = DraftValidation.attachmentFileName(
                        sequence = index,
                        contentType = snapshot.contentType,
                    )
                    // Attachment bytes are compared by content, and names are regenerated from the
                    // 0-based index, matching the names given to the validator.
                    if (
                        final.contentType != snapshot.contentType ||
                        final.fileName != expectedName ||
                        !final.data.contentEquals(snapshot.getData())
                    ) {
                        return textSource(
                            "Carrier validation changed the exact inspected attachment",
                        )
                    }
                }
                val outgoing = MessagingUtils.buildOutgoingMessage(
                    transactionId = evidence.outgoingTransactionId,
                    recipients = plan.recipients.toList(),
                    text = plan.text,
                    attachments = plan.attachments.toList(),
                ) ?: return textSource(
                    "Canonical promotion SendReq could not be rebuilt",
                )
                when (val composed = codec.composeSendRequest(outgoing)) {
                    is EncodedBytes -> composed.bytes
                    is EncodeFailure -> return Failure(CodecFieldFailure(composed.reason))
                }
            }

            is RejectedList -> {
                // Validator rejections are passed through as their own failures, not as a source
                // conflict.
                return Failure(
                    ValidationFailures(
                        finalDecision.failures.toList(),
                    ),
                )
            }

            is SendAsSms -> {
                // A draft that now fits as SMS is reported as a source conflict rather than
                // silently sent as SMS.
                return textSource(
                    "Inspected promotion no longer validates as MMS",
                )
            }
        }
        // Size is compared before the digest, so a length mismatch is reported without hashing.
        if (pdu.size != evidence.finalPduSizeBytes) {
            return textSource(
                "Composed PDU size does not match durable evidence",
            )
        }
        if (MmsDecoder.sha256Id(pdu) != evidence.finalPduDigest) {
            return textSource(
                "Composed PDU digest does not match durable evidence",
            )
        }

        // The carrier limit is capped at 8 MiB.
        val maximum = minOf(
            policy.maxMessageBytes,
            8_388_608,
        )
        // The size limit is checked after the evidence matches, since a matching PDU can still
        // exceed the current carrier maximum; a PDU exactly at the maximum passes. For example, a
        // policy limit of 300000 gives a maximum of 300000, while a limit above 8388608 is cut to
        // 8388608.
        if (pdu.size > maximum) {
            return Failure(
                OversizeResult(
                    encodedSize = pdu.size,
                    maximum = maximum,
                ),
            )
        }
        // The result holds its own copy, so later writes to pdu cannot change it.
        return ValidPdu(pdu.copyOf())
    }

    /**
     * Every content or evidence mismatch is reported through this one conflict type.
     */
    private fun textSource(detail: String): Failure = Failure(
        DraftPromotionSourceConflict(detail),
    )
}
