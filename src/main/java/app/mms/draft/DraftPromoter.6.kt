package app.mms.draft

import android.content.ContentUris
import android.content.ContentValues
import android.provider.Telephony
import app.ids.TransactionToken
import app.messages.MessagingUtils
import app.mms2.DraftCommitOutcomeUnknown
import app.mms2.DraftConcurrentMutation
import app.mms2.DraftKind
import app.mms2.HeaderRole
import app.mms2.MmsTextDraftHeaderRow
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.MmsTransactionId
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.PromotionProof
import app.mms2.TrackedProgress
import app.mms2.TransactionException
import app.mms2.UntrackedProgress
import app.mms5.MmsDecoder
import app.preconditions.checkAvailable
import app.preconditions.formatMessage
import app.session.SessionRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// Draft promotion: reserve/publish in place, promotion proof, recipient snapshot equality.
abstract class DraftPromoter {

    companion object {
        lateinit var sessionRepository: SessionRepository

        // Matches the provider row against the source draft or the promoted send request; null when it is neither.
        @JvmStatic
        fun classifyHeader(
            repository: MmsTextDraftRepository,
            header: MmsTextDraftHeaderRow?,
            evidence: MmsTextDraftPromotionEvidence
        ): HeaderRole? {
            if (header == null) return null
            val source = evidence.source
            // These checks apply to both roles. Any mismatch means the row is neither the source
            // draft nor the promoted request.
            if (header.id != source.messageId ||
                header.threadId != source.expectedThreadId ||
                header.dateSentSeconds != 0L ||
                header.read != 1 ||
                header.seen != 1 ||
                header.messageType != 128 ||
                header.subject != null ||
                header.subjectCharset != null ||
                header.mmsMessageId != null ||
                header.contentType != "application/vnd.wap.multipart.related" ||
                header.contentLocation != null ||
                header.expiry != null ||
                header.textOnly != (if (evidence.logicalChildren.text.size - 2 > 0) 0 else 1) ||
                header.messageClass != "personal" ||
                header.mmsVersion != 18 ||
                header.messageSizeBytes.let { size ->
                    size == null || size < 0L
                } ||
                header.priority != 129 ||
                header.status != null ||
                header.responseStatus != null ||
                header.retrieveStatus != null ||
                header.readReport != null ||
                header.reportAllowed != null ||
                header.retrieveText != null ||
                header.retrieveTextCharset != null ||
                header.readStatus != null ||
                header.contentClass != null ||
                header.deliveryReport != null ||
                header.deliveryTime != null ||
                header.responseText != null ||
                header.creator != repository.packageName ||
                header.locked != 0
            ) {
                return null
            }
            // The source and promoted roles differ only in date, msg_box, tr_id and sub_id. These
            // are the four columns publishDraft writes.
            val date = header.dateSeconds
            if (date == source.sourceDateSeconds &&
                header.messageBox == 3 &&
                header.transactionId == source.draftTransactionId &&
                header.subscriptionId == -1
            ) {
                return HeaderRole.SOURCE
            }
            if (date == evidence.promotionDateSeconds &&
                header.messageBox == 4 &&
                header.transactionId == evidence.outgoingTransactionId &&
                header.subscriptionId == evidence.selectedSubscriptionId
            ) {
                return HeaderRole.PROMOTED
            }
            return null
        }

        @JvmStatic
        fun throwIfNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        suspend fun promoteDraft(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            target: PreparedMmsTextDraftTarget
        ): PromotionProof {
            coroutineContext.ensureActive()
            // This snapshot is compared again after all provider reads. A recipient binding that
            // changes during verification fails the promotion.
            val targetSnapshot = MessagingUtils.recipientSnapshot(repository, target)
            val header = MmsDecoder.queryHeader(repository, evidence.source.messageId)
                ?: failPromotionConflict(evidence, "The promoted provider row is absent")
            // The row must already be published. A row still reading as SOURCE fails here.
            if (classifyHeader(repository, header, evidence) != HeaderRole.PROMOTED) {
                failPromotionConflict(evidence, "The promoted header identity changed")
            }
            checkReservedIdentity(repository, evidence, HeaderRole.PROMOTED)
            val children = buildPromotion(repository, evidence)
            // The expected progress marker depends on whether the repository tracks progress.
            val expectedProgress =
                if (repository.capabilities.progressTracking) TrackedProgress else UntrackedProgress
            if (children.progress != expectedProgress) {
                failPromotionConflict(evidence, "The promoted child set is not exact")
            }
            if (children.recipients != target.recipients) {
                failPromotionConflict(evidence, "The promoted child set is not exact")
            }
            checkPromotionHeader(header, children, evidence)
            verifyProviderSendReq(repository, evidence, children)
            if (MessagingUtils.recipientSnapshot(repository, target) != targetSnapshot) {
                failPromotionConflict(evidence, "The promoted canonical recipient binding changed")
            }
            return PromotionProof(
                header = header,
                children = children,
                evidence = toDraftSummary(evidence, children)
            )
        }

        @JvmStatic
        fun checkByteRange(size: Long, offset: Long, byteCount: Long) {
            // OR-ing the two values is negative when either one is negative, so one comparison
            // rejects both. Testing size - offset < byteCount avoids the overflow offset +
            // byteCount could hit. For example, size=10 and offset=4 accept byteCount=6 but reject
            // 7.
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        suspend fun promoteDraftCatching(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            target: PreparedMmsTextDraftTarget
        ): PromotionProof {
            try {
                return promoteDraft(repository, evidence, target)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: TransactionException) {
                throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "verify published MMS text draft promotion",
                    throwable
                )
            } catch (throwable: Exception) {
                throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "verify published MMS text draft promotion",
                    throwable
                )
            }
        }

        @JvmStatic
        fun checkIndexInBounds(index: Int, size: Int) {
            // The index may equal size, as an insertion position. With size 5, index 5 passes and
            // 6 throws.
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(indexErrorMessage(index, size, "index"))
            }
        }

        @JvmStatic
        suspend fun reserveDraft(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            target: PreparedMmsTextDraftTarget
        ): PromotionProof {
            coroutineContext.ensureActive()
            val targetSnapshot = MessagingUtils.recipientSnapshot(repository, target)
            val header = MmsDecoder.queryHeader(repository, evidence.source.messageId)
                ?: failPromotionConflict(evidence, "The reserved draft disappeared")
            // Reservation requires the row to still be the unpublished source draft.
            if (classifyHeader(repository, header, evidence) != HeaderRole.SOURCE) {
                failPromotionConflict(evidence, "The reserved source header changed")
            }
            // Only reservation checks draft ordering. The promotion path skips it.
            verifyNewestDraftOrder(repository, evidence)
            checkReservedIdentity(repository, evidence, HeaderRole.SOURCE)
            val children = buildPromotion(repository, evidence)
            if (children.recipients != target.recipients) {
                failPromotionConflict(evidence, "The reserved recipient set changed")
            }
            checkPromotionHeader(header, children, evidence)
            verifyProviderSendReq(repository, evidence, children)
            if (MessagingUtils.recipientSnapshot(repository, target) != targetSnapshot) {
                failPromotionConflict(evidence, "The canonical recipient binding changed")
            }
            return PromotionProof(
                header = header,
                children = children,
                evidence = toDraftSummary(evidence, children)
            )
        }

        @JvmStatic
        fun checkIndexRange(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) {
                        indexErrorMessage(start, size, "start index")
                    } else if (end < 0 || end > size) {
                        indexErrorMessage(end, size, "end index")
                    } else {
                        formatMessage("end index (%s) must not be less than start index (%s)", end, start)
                    }
                )
            }
        }

        @JvmStatic
        suspend fun publishDraft(
            repository: MmsTextDraftRepository,
            evidence: MmsTextDraftPromotionEvidence,
            proof: PromotionProof
        ) {
            // These values are exactly what classifyHeader expects of a PROMOTED row.
            val extras = ContentValues().apply {
                put(Telephony.BaseMmsColumns.DATE, evidence.promotionDateSeconds)
                put(Telephony.BaseMmsColumns.MESSAGE_BOX, 4)
                put(Telephony.BaseMmsColumns.TRANSACTION_ID, evidence.outgoingTransactionId)
                put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID, evidence.selectedSubscriptionId)
            }

            // This runs outside the try, so a throw here is not recorded as failure and skips the
            // postcondition read.
            repository.checkAvailable()
            var failure: Exception? = null
            val updated = try {
                val messageId = evidence.source.messageId
                val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
                val threadId = evidence.source.expectedThreadId
                val transactionId = evidence.source.draftTransactionId
                // The draft's transaction id is "jmd-<token>" or "jm-<token>"; anything else does not parse.
                val parsedTransactionId: MmsTransactionId? = if (transactionId == null) {
                    null
                } else {
                    val kind: DraftKind?
                    val token: String?
                    if (transactionId.startsWith("jmd-")) {
                        kind = DraftKind.DRAFT
                        token = transactionId.substring(4)
                    } else if (transactionId.startsWith("jm-")) {
                        kind = DraftKind.OUTGOING
                        token = transactionId.substring(3)
                    } else {
                        kind = null
                        token = null
                    }
                    if (kind != null && token != null && TransactionToken.isValid(token)) {
                        MmsTransactionId(kind, token)
                    } else {
                        null
                    }
                }
                // The WHERE clause repeats the source-role checks of classifyHeader. The update
                // only applies while the row still matches the source draft, and a count of 0
                // means it no longer matched.
                repository.contentResolver.update(
                    uri,
                    extras,
                    "_id = ? AND thread_id = ? AND date = ? AND date_sent = ? AND msg_box = ? AND read = ? AND seen = ? " +
                        "AND sub IS NULL AND sub_cs IS NULL AND m_id IS NULL AND ct_l IS NULL AND exp IS NULL AND st IS NULL " +
                        "AND resp_st IS NULL AND retr_st IS NULL AND rr IS NULL AND " +
                        "rpt_a IS NULL AND retr_txt IS NULL AND retr_txt_cs IS NULL AND " +
                        "read_status IS NULL AND ct_cls IS NULL AND d_rpt IS NULL AND " +
                        "d_tm IS NULL AND resp_txt IS NULL AND text_only = ? AND ct_t = ? AND " +
                        "m_cls = ? AND m_type = ? AND v = ? AND m_size = ? AND pri = ? AND " +
                        "tr_id = ? AND sub_id = ? AND creator = ? AND locked = ?",
                    MessagingUtils.updateSelectionArgs(
                        repository,
                        messageId,
                        threadId,
                        parsedTransactionId!!,
                        proof.evidence
                    )
                )
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                failure = throwable
                null
            }
            // The update targets a single _id, so only 0 or 1 rows can change.
            if (updated != null && updated !in 0..1) {
                throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "publish MMS text draft promotion",
                    IllegalStateException(
                        "Provider returned an impossible promotion update count"
                    )
                )
            }
            // The header is re-read even when the update threw, because a thrown update may still
            // have committed.
            val postcondition = try {
                MmsDecoder.queryHeader(repository, evidence.source.messageId)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // When the update also failed, its exception stays the cause and the query failure
                // is attached as suppressed.
                failure?.addSuppressed(throwable)
                throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "publish MMS text draft promotion",
                    failure ?: throwable
                )
            }
            when (classifyHeader(repository, postcondition, evidence)) {
                HeaderRole.PROMOTED -> Unit
                // The guarded update matched nothing, did not throw, and the row still reads as
                // the source. That is reported as a concurrent mutation. A source row after a
                // failed update, or after a count of 1, leaves the outcome unknown.
                HeaderRole.SOURCE -> if (updated == 0 && failure == null) {
                    throw DraftConcurrentMutation(
                        "publish MMS text draft promotion",
                        evidence.source.messageId
                    )
                } else {
                    throw DraftCommitOutcomeUnknown(
                        evidence.source.messageId,
                        "publish MMS text draft promotion",
                        failure
                            ?: IllegalStateException("Published header postcondition is unknown")
                    )
                }

                // A null role means the row is absent or matches neither role after the write.
                null -> throw DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "publish MMS text draft promotion",
                    failure
                        ?: IllegalStateException("Published header postcondition is unknown")
                )
            }
        }
    }
}
