package app.mms.draft

import app.failures.Failures
import app.messages.MessagingUtils
import app.mms2.AddressRow
import app.mms2.DraftCommitOutcomeUnknown
import app.mms2.EndPromotionMarker
import app.mms2.ExactChildrenMarker
import app.mms2.HeaderRole
import app.mms2.MmsTextDraftPromotion
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.NextPromotionMarker
import app.mms2.PartRecord
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.PromotionChildren
import app.mms2.PromotionIndexMarker
import app.mms2.SelectedOnlyMarker
import app.mms5.MmsDecoder
import app.session.SessionRepository
import kotlinx.coroutines.ensureActive
import r.e_2
import r.j
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

internal object DraftPromoter {
    @JvmField
    var sessionRepository: SessionRepository? = null

    suspend fun promoteChild(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
        marker: NextPromotionMarker,
    ): PromotionChildren {
        val slot = children.slots[marker.index]
        // A missing neutral child at the marked index is treated as a conflict.
        val neutral = slot.neutral ?: run {
            failPromotionConflict(evidence, "The next neutral child is absent")
        }
        verifyPromotionTarget(repository, evidence, target)
        val image = neutral as? PartRecord
        if (image?.binaryData != null) verifyPromotionImage(repository, evidence, image, "reverify neutral promotion image")
        MessagingUtils.requireAvailableContext(repository)
        var cloneFailure: Exception? = null
        try {
            when (val child = neutral) {
                is AddressRow -> repository.contentResolver.insert(
                    MmsDecoder.addressUri(repository, evidence.source.messageId),
                    addressValues(child.row, evidence.selectedSubscriptionId),
                )
                is PartRecord -> repository.contentResolver.insert(
                    MmsDecoder.partUri(repository, evidence.source.messageId),
                    if (child.binaryData == null) toPartValues(child.row, evidence.selectedSubscriptionId)
                    else partValues(child.row, evidence.selectedSubscriptionId, buildCopyKey(evidence)),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it stops the promotion instead of being recorded as a
            // clone failure.
            throw e
        } catch (e: Exception) {
            // The insert error is kept rather than thrown, because the provider progress read
            // below decides the outcome and the error only becomes its cause.
            cloneFailure = e
        }

        // An image child stays at its own index so the image copy runs next. The last slot moves
        // to EndPromotionMarker(0), and any other slot moves to the next index. With 3 slots,
        // index 2 without image data expects EndPromotionMarker(0).
        val expected = when {
            image?.binaryData != null -> PromotionIndexMarker(marker.index)
            marker.index + 1 == children.slots.size -> EndPromotionMarker(0)
            else -> NextPromotionMarker(marker.index + 1)
        }
        val updated = runWithErrorReport(
            repository,
            evidence,
            "clone selected MMS promotion child",
            cloneFailure,
        )
        // Any other progress, even after a clean insert, leaves the draft commit outcome unknown.
        if (updated.progress != expected) {
            Failures.throwReason(
                DraftCommitOutcomeUnknown(
                    evidence.source.messageId,
                    "clone selected MMS promotion child",
                    cloneFailure ?: IllegalStateException("Provider did not make the exact next clone transition"),
                ),
            )
        }
        return updated
    }

    suspend fun MmsTextDraftRepository.promoteClone(
        evidence: MmsTextDraftPromotionEvidence,
    ): MmsTextDraftPromotion {
        val inspection = promoteDraftToMms(this, evidence)
        // An already promoted draft is returned without running the promotion steps again.
        if (inspection.mode == HeaderRole.PROMOTED) {
            return MmsTextDraftPromotion(
                messageId = inspection.proof.header.messageId,
                threadId = inspection.proof.header.threadId,
                outgoingTransactionId = evidence.outgoingTransactionId,
                selectedSubscriptionId = evidence.selectedSubscriptionId,
                promotionDateSeconds = evidence.promotionDateSeconds,
                logicalChildren = evidence.logicalChildren,
            )
        }
        val target = inspection.target
        if (capabilities.exactChildren) {
            var proof = inspection.proof
            val children = proof.children
            // The proof is read again after advancing, because the children changed.
            if (children.progress is NextPromotionMarker || children.progress is PromotionIndexMarker) {
                advanceClone(evidence, target, children)
                proof = reserveDraft(this, evidence, target)
            }
            // Neutral children are deleted only once every clone has finished.
            if (proof.children.progress is EndPromotionMarker) {
                deleteNeutralPromotionChildren(this, evidence, target, proof.children)
                proof = reserveDraft(this, evidence, target)
            }
            if (proof.children.progress != SelectedOnlyMarker) {
                failPromotionConflict(evidence, "Promotion children did not reach selected-only state")
            }
        } else if (inspection.proof.children.progress != ExactChildrenMarker) {
            failPromotionConflict(evidence, "Legacy promotion children are not exact")
        }
        val selectedOnly = reserveDraft(this, evidence, target)
        verifyProviderSendReq(this, evidence, selectedOnly.children)
        publishDraft(this, evidence, selectedOnly)
        val promoted = promoteDraftCatching(this, evidence, target)
        return MmsTextDraftPromotion(
            messageId = promoted.header.messageId,
            threadId = promoted.header.threadId,
            outgoingTransactionId = evidence.outgoingTransactionId,
            selectedSubscriptionId = evidence.selectedSubscriptionId,
            promotionDateSeconds = evidence.promotionDateSeconds,
            logicalChildren = evidence.logicalChildren,
        )
    }

    // Advances one child per step until the children no longer wait for a clone or an image copy.
    suspend fun MmsTextDraftRepository.advanceClone(
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
    ) {
        var current = children
        while (true) {
            // This checks for cancellation between children, so a stopped coroutine leaves after a
            // whole step.
            coroutineContext.ensureActive()
            when (val marker = current.progress) {
                is NextPromotionMarker -> current = promoteChild(this, evidence, target, current, marker)
                is PromotionIndexMarker -> current = copySelectedPromotionImage(this, evidence, target, current, marker)
                else -> return
            }
        }
    }

    // Hands the entries of the map to the consumer in chunks of at most 999.
    fun <K, V> forEachInChunks(map: e_2<K, V>, consumer: (j<K, V>) -> Unit) {
        val chunk: j<K, V> = e_2(999)
        var count = 0
        for (i in 0 until map.c) {
            chunk.put(map.g(i), map.j(i))
            if (++count == 999) {
                // The same chunk is cleared and refilled after each call, so the consumer must not
                // keep a reference to it. With 2000 entries it receives 999, 999, then 2.
                consumer(chunk)
                chunk.clear()
                count = 0
            }
        }
        // The consumer is never called for an empty map.
        if (count > 0) consumer(chunk)
    }
}
