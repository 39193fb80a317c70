package com.lannerix.jennamessages.mms

import android.content.Context
import app.mms.DispositionState
import mms.staging.CallbackOperation
import mms.staging.MmsTransportCallbackOutcome
import mms.staging.ParsedMmsTransportCallback

/**
 * Hands a transport callback to the operation it completes: an incoming download or an incoming
 * protocol response goes to the incoming MMS engine.
 */
class MmsTransportCallbackProcessor(private val context: Context) {
    suspend fun process(callback: ParsedMmsTransportCallback) {
        val now = System.currentTimeMillis()
        val result = MmsTransportCallbackOutcome(
            callback.identity,
            callback.rawResultCode,
            callback.httpStatusCode,
            now,
            callback.sendConfEvidence,
            callback.metadataIssue,
        ).toResult()
        when (callback.identity.owner) {
            CallbackOperation.INCOMING_DOWNLOAD ->
                DispositionState.handleDownloadCallback(context, callback.identity.token, result, now)
            CallbackOperation.INCOMING_PROTOCOL_RESPONSE ->
                DispositionState.handleProtocolCallback(context, callback.identity.token, result, now)
            // Outgoing messages are OutgoingMmsProcessor's; until it is joined here the receiver's
            // failure path queues the outgoing recovery sweep for them.
            CallbackOperation.OUTGOING_MESSAGE ->
                throw IllegalStateException("Outgoing MMS callbacks are not handled here")
        }
    }
}
