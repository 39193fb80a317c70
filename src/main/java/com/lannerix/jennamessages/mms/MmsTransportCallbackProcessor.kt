package com.lannerix.jennamessages.mms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import app.draft.DeliveryIssueRepository
import app.draft.DispatchState
import app.draft.FailureCause
import app.draft.Operation
import app.draft.RecoveryStore
import app.mms.DispositionState
import app.messaging2.MessageHandler
import app.mms3.MmsTransactionId
import mms.staging.Absent
import mms.staging.CallbackOperation
import mms.staging.DraftHeader
import mms.staging.ErrorOutcome
import mms.staging.MmsSendConfEvidence
import mms.staging.MmsTransportCallbackOutcome
import mms.staging.NotApplicable
import mms.staging.ParsedMmsTransportCallback
import mms.staging.RouteDecision
import mms.staging.RouteFailure
import mms.staging.ValidMmsPdu

/**
 * Applies a transport callback that MmsTransportCallbackReceiver accepted; an incoming one goes to
 * the incoming engine (DispositionState). An outgoing callback is
 * matched to its journaled operation by the attempt token; its platform result and M-Send.conf
 * decide whether the message was sent. The provider row then moves to sent or failed; a failure
 * is recorded as a delivery issue and posts the failed-message notification. The settlement is
 * journaled first (FINALIZE_SENT_PENDING, FINALIZE_FAILED_PENDING), so recovery can finish one the
 * process did not.
 */
class MmsTransportCallbackProcessor(context: Context) {
    private val appContext = context.applicationContext
    val journal = RecoveryStore(appContext)
    val clock: () -> Long = { System.currentTimeMillis() }

    suspend fun process(callback: ParsedMmsTransportCallback): CallbackSettlement {
        if (callback.identity.operation != CallbackOperation.OUTGOING_MESSAGE) {
            // Downloads and their responses belong to the incoming engine.
            DispositionState.handleTransportCallback(appContext, callback, clock())
            return CallbackSettlement.NotOutgoing
        }
        val operation = journal.findByAttempt(callback.identity.token) ?: return CallbackSettlement.Orphan
        // Only a dispatch in flight takes a callback; a settled one has already applied it.
        if (operation.state != DispatchState.DISPATCHING && operation.state != DispatchState.DISPATCHED) {
            return CallbackSettlement.AlreadySettled(operation)
        }
        val outcome = MmsTransportCallbackOutcome(
            callback.identity,
            callback.rawResultCode,
            callback.httpStatusCode,
            clock(),
            callback.sendConfEvidence,
            callback.metadataIssue,
        )
        val next = when (val evaluated = evaluate(operation, outcome)) {
            is SendEvaluation.Delivered -> operation.copy(
                state = DispatchState.FINALIZE_SENT_PENDING,
                failure = null,
                mmsMessageId = evaluated.confirmation.messageId?.rawBytes?.toString(Charsets.ISO_8859_1),
                responseStatus = evaluated.confirmation.responseStatus,
            )
            is SendEvaluation.Failed -> operation.copy(
                state = DispatchState.FINALIZE_FAILED_PENDING,
                failure = evaluated.cause.name,
                responseStatus = evaluated.responseStatus,
            )
        }
        if (!journal.update(next)) {
            return CallbackSettlement.JournalUnavailable(operation)
        }
        return finish(journal.find(next.key) ?: next)
    }

    /** A dispatch whose callback never came within [CALLBACK_WINDOW_MILLIS] fails as CALLBACK_TIMEOUT. */
    fun timeOut(operation: Operation): CallbackSettlement {
        val next = operation.copy(state = DispatchState.FINALIZE_FAILED_PENDING, failure = FailureCause.CALLBACK_TIMEOUT.name)
        if (!journal.update(next)) {
            return CallbackSettlement.JournalUnavailable(operation)
        }
        return finish(journal.find(next.key) ?: next)
    }

    /**
     * Finishes a journaled settlement: the provider row moves to sent or failed, a failure is
     * notified, and the operation ends COMPLETE. Recovery calls it for an operation left in a
     * FINALIZE_*_PENDING state.
     */
    fun finish(operation: Operation): CallbackSettlement {
        val sent = when (operation.state) {
            DispatchState.FINALIZE_SENT_PENDING -> true
            DispatchState.FINALIZE_FAILED_PENDING -> false
            else -> return CallbackSettlement.AlreadySettled(operation)
        }
        val values = ContentValues().apply {
            put(Telephony.Mms.MESSAGE_BOX, if (sent) Telephony.Mms.MESSAGE_BOX_SENT else Telephony.Mms.MESSAGE_BOX_FAILED)
            operation.responseStatus?.let { put(Telephony.Mms.RESPONSE_STATUS, it) }
            operation.mmsMessageId?.let { put(Telephony.Mms.MESSAGE_ID, it) }
            if (sent) put(Telephony.Mms.DATE_SENT, clock() / 1000L)
        }
        val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, operation.messageId)
        // The row must still be this operation's outgoing message in the outbox.
        val updated = appContext.contentResolver.update(
            uri,
            values,
            "${Telephony.Mms.MESSAGE_BOX} = ? AND ${Telephony.Mms.TRANSACTION_ID} = ?",
            arrayOf(Telephony.Mms.MESSAGE_BOX_OUTBOX.toString(), operation.transactionId),
        )
        if (!sent) {
            val cause = FailureCause.entries.firstOrNull { it.name == operation.failure } ?: FailureCause.TRANSPORT_FAILED
            DeliveryIssueRepository(appContext).record(
                operation.messageId,
                operation.subscriptionId,
                MmsTransactionId(operation.transactionId.toByteArray(Charsets.ISO_8859_1)),
                cause,
            )
            MessageHandler(appContext).lookupAddress(recipientsOf(operation.messageId), operation.threadId)
        }
        journal.update(operation.copy(state = DispatchState.COMPLETE))
        // The conversation screen reads the journal when the row's change reaches it, which can be
        // before the operation is COMPLETE: told again now, it no longer waits for the ended send.
        appContext.contentResolver.notifyChange(uri, null)
        return if (sent) CallbackSettlement.Sent(operation, updated) else CallbackSettlement.Failed(operation, updated)
    }

    private fun recipientsOf(messageId: Long): String? =
        appContext.contentResolver.query(
            Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("addr").build(),
            arrayOf(Telephony.Mms.Addr.ADDRESS),
            "${Telephony.Mms.Addr.TYPE} = ?",
            arrayOf(PDU_TO.toString()),
            null,
        )?.use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }.joinToString(", ")
        }

    /** What a callback says of an outgoing message: delivered with its M-Send.conf, or failed and why. */
    sealed interface SendEvaluation {
        data class Delivered(val confirmation: ValidMmsPdu) : SendEvaluation
        data class Failed(val cause: FailureCause, val responseStatus: Int?) : SendEvaluation
    }

    sealed interface CallbackSettlement {
        data object NotOutgoing : CallbackSettlement
        data object Orphan : CallbackSettlement
        data class AlreadySettled(val operation: Operation) : CallbackSettlement
        data class JournalUnavailable(val operation: Operation) : CallbackSettlement
        data class Sent(val operation: Operation, val updatedRows: Int) : CallbackSettlement
        data class Failed(val operation: Operation, val updatedRows: Int) : CallbackSettlement
    }

    companion object {
        /** PduHeaders.TO: the recipient rows of an MMS's addresses. */
        const val PDU_TO = 0x97

        /** How long a dispatched MMS waits for its callback after the last journal update: 24 hours. */
        const val CALLBACK_WINDOW_MILLIS = 86_400_000L

        /** M-Send.conf Response-Status Ok. */
        const val RESPONSE_STATUS_OK = 0x80

        /**
         * A platform success counts only with a usable M-Send.conf for the operation's own
         * transaction; the MMSC's status then decides. Any other callback fails with its cause.
         */
        fun evaluate(operation: Operation, outcome: MmsTransportCallbackOutcome): SendEvaluation {
            if (outcome.toResult() is ErrorOutcome) {
                return SendEvaluation.Failed(FailureCause.TRANSPORT_FAILED, null)
            }
            return when (val evidence: MmsSendConfEvidence = outcome.sendConfEvidence) {
                is ValidMmsPdu -> when {
                    evidence.transactionId.decodeText() != operation.transactionId ->
                        SendEvaluation.Failed(FailureCause.SEND_CONF_TRANSACTION_MISMATCH, null)
                    evidence.responseStatus != RESPONSE_STATUS_OK ->
                        SendEvaluation.Failed(FailureCause.REJECTED_BY_MMSC, evidence.responseStatus)
                    else -> SendEvaluation.Delivered(evidence)
                }
                Absent, NotApplicable -> SendEvaluation.Failed(FailureCause.SEND_CONF_ABSENT, null)
                DraftHeader -> SendEvaluation.Failed(FailureCause.SEND_CONF_UNVERIFIED_LEGACY, null)
                is RouteFailure -> SendEvaluation.Failed(
                    when (evidence.reason) {
                        RouteDecision.WRONG_EXTRA_TYPE -> FailureCause.SEND_CONF_WRONG_EXTRA_TYPE
                        RouteDecision.EMPTY -> FailureCause.SEND_CONF_EMPTY
                        RouteDecision.OVERSIZED -> FailureCause.SEND_CONF_OVERSIZED
                        RouteDecision.WRONG_PDU_TYPE -> FailureCause.SEND_CONF_WRONG_PDU_TYPE
                        RouteDecision.MALFORMED -> FailureCause.SEND_CONF_MALFORMED
                        RouteDecision.RESOURCE_LIMIT -> FailureCause.SEND_CONF_RESOURCE_LIMIT
                        RouteDecision.CODEC_REJECTED -> FailureCause.SEND_CONF_CODEC_REJECTED
                        RouteDecision.UNREADABLE_EXTRA -> FailureCause.SEND_CONF_UNREADABLE_EXTRA
                    },
                    null,
                )
                else -> SendEvaluation.Failed(FailureCause.SEND_CONF_MALFORMED, null)
            }
        }
    }
}
