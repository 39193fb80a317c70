package com.lannerix.jennamessages.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lannerix.jennamessages.mms.MmsTransportCallbackProcessor
import com.lannerix.jennamessages.mms.outgoing.OutgoingMmsRecoveryWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.CallbackOperation
import mms.staging.TokenFormat
import mms.staging.CallbackOwner as CallbackTransport
import mms.staging.MmsSendConfEvidence as DataOutcome
import mms.staging.HttpIssue
import mms.staging.RouteFailure
import mms.staging.RouteDecision
import mms.staging.WapPushCodec
import mms.staging.ParsedMmsTransportCallback
import mms.staging.NotApplicable
import mms.staging.ParsedHttpStatus
import mms.staging.MmsSendConfResult
import mms.staging.RejectionCause
import mms.staging.RejectedFailure
import mms.staging.ValidTransportCallback
import app.mms.IncomingMmsScheduler
import receiverwork.SubscriptionOutcome
import java.util.Locale
import java.util.concurrent.TimeUnit

class MmsTransportCallbackReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Read here, before goAsync and the coroutine, and carried into ParsedMmsTransportCallback
        // as a plain value.
        val callbackResultCode = resultCode
        val result: MmsSendConfResult =
            if (intent.action != "com.example.textapp.action.MMS_TRANSPORT_CALLBACK") {
                RejectedFailure(RejectionCause.UNEXPECTED_ACTION)
            } else if (intent.component != ComponentName(context, MmsTransportCallbackReceiver::class.java)) {
                RejectedFailure(RejectionCause.UNEXPECTED_COMPONENT)
            } else {
                val data = intent.data
                if (data == null) {
                    RejectedFailure(RejectionCause.MISSING_IDENTITY)
                } else {
                    // Every structural mismatch below collapses to null, so all of them surface as
                    // the single INVALID_IDENTITY cause.
                    val identity: MmsTransportCallbackIdentity? =
                        if (data.scheme == "textapp-mms" && data.authority == "transport-callback" &&
                            data.userInfo == null && data.port == -1 && data.query == null &&
                            data.fragment == null
                        ) {
                            val pathSegments = data.pathSegments
                            if (pathSegments.size == 2) {
                                // Legacy form: /<transport>/<token>
                                val transport = CallbackTransport.entries.firstOrNull {
                                    it.name.lowercase(Locale.ROOT) == pathSegments[0]
                                }
                                if (transport == null) {
                                    null
                                } else {
                                    // A token failing TokenFormat.isValidId rejects the whole
                                    // identity rather than being trimmed or repaired.
                                    val token = pathSegments[1]?.takeIf { TokenFormat.isValidId(it) }
                                    if (token == null) {
                                        null
                                    } else {
                                        // This form has no operation segment, so the operation
                                        // comes from this fixed per-transport mapping.
                                        val operation = when (transport) {
                                            CallbackTransport.OUTGOING_MESSAGE -> CallbackOperation.INCOMING_PROTOCOL_RESPONSE
                                            CallbackTransport.INBOX -> CallbackOperation.INCOMING_DOWNLOAD
                                        }
                                        MmsTransportCallbackIdentity(transport, token, operation)
                                    }
                                }
                            } else if (pathSegments.size == 4 && pathSegments[0] == "v2") {
                                // Current form: /v2/<operation>/<transport>/<token>
                                val operation = CallbackOperation.entries.firstOrNull {
                                    // Operations match on their pathSegment value, not on the enum
                                    // name.
                                    it.pathSegment == pathSegments[1]
                                }
                                if (operation != null) {
                                    val transport = CallbackTransport.entries.firstOrNull {
                                        it.name.lowercase(Locale.ROOT) == pathSegments[2]
                                    }
                                    // Both names can be valid and still be rejected when the
                                    // operation's owner is a different transport.
                                    if (transport != null && operation.owner == transport) {
                                        val token = pathSegments[3]?.takeIf { TokenFormat.isValidId(it) }
                                        if (token != null) {
                                            MmsTransportCallbackIdentity(transport, token, operation)
                                        } else {
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    if (identity == null) {
                        RejectedFailure(RejectionCause.INVALID_IDENTITY)
                    } else {
                        // A bad status does not reject the callback: an absent extra gives (null,
                        // null), a non-Int value gives WRONG_TYPE, and a RuntimeException while
                        // reading the extras gives UNREADABLE, each carried as value and issue
                        // into the parsed callback.
                        val httpStatus = try {
                            if (!intent.hasExtra("android.telephony.extra.MMS_HTTP_STATUS")) {
                                ParsedHttpStatus(null, null)
                            } else {
                                val value = intent.extras?.get("android.telephony.extra.MMS_HTTP_STATUS")
                                if (value is Int) {
                                    ParsedHttpStatus(value, null)
                                } else {
                                    ParsedHttpStatus(null, HttpIssue.HTTP_STATUS_WRONG_TYPE)
                                }
                            }
                        } catch (e: RuntimeException) {
                            ParsedHttpStatus(null, HttpIssue.HTTP_STATUS_UNREADABLE)
                        }
                        // Only outgoing messages carry a response PDU in the callback.
                        val dataOutcome: DataOutcome = if (identity.operation == CallbackOperation.OUTGOING_MESSAGE) {
                            try {
                                // hasExtra is passed separately so evaluateSendConf can tell an
                                // absent extra from one that is present but null.
                                val hasExtra = intent.hasExtra("android.telephony.extra.MMS_DATA")
                                val value = if (hasExtra) {
                                    intent.extras?.get("android.telephony.extra.MMS_DATA")
                                } else {
                                    null
                                }
                                WapPushCodec.evaluateSendConf(
                                    CallbackOperation.OUTGOING_MESSAGE,
                                    hasExtra,
                                    value,
                                    WapPushCodec.codec,
                                )
                            } catch (e: RuntimeException) {
                                // Reading or evaluating the PDU can throw; that becomes a route
                                // failure inside an otherwise valid callback.
                                RouteFailure(RouteDecision.UNREADABLE_EXTRA)
                            }
                        } else {
                            NotApplicable
                        }
                        ValidTransportCallback(
                            ParsedMmsTransportCallback(
                                identity,
                                callbackResultCode,
                                httpStatus.value,
                                dataOutcome,
                                httpStatus.issue,
                            ),
                        )
                    }
                }
            }
        // Rejected callbacks start no background work and schedule no recovery.
        when (result) {
            is RejectedFailure -> Log.e("MmsTransportCallback", "Rejected MMS transport callback: ${result.reason}")

            is ValidTransportCallback -> {
                // Keeps the broadcast alive after onReceive returns; finish must run exactly once,
                // which the finally block below ensures.
                val pendingResult = goAsync()
                val process: suspend () -> Unit = {
                    MmsTransportCallbackProcessor(context.applicationContext).process(result.callback)
                }
                val recover: suspend () -> Unit = {
                    scheduleMmsRecovery(context, result.callback.identity.operation)
                }
                // A fresh scope is created per broadcast and is not cancelled by anything here;
                // the pending result bounds it.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        process()
                    } catch (e: Exception) {
                        // Any exception from processing schedules recovery for the callback's
                        // direction instead of retrying inline; if recover itself throws, the
                        // finally still releases the broadcast.
                        recover()
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    /**
     * Maps the operation to a direction: both incoming operations delegate to
     * IncomingMmsScheduler, while outgoing enqueues two unique WorkManager requests on the
     * application context.
     */
    fun scheduleMmsRecovery(context: Context, operation: CallbackOperation) {
        val direction = when (operation) {
            CallbackOperation.INCOMING_PROTOCOL_RESPONSE,
            CallbackOperation.INCOMING_DOWNLOAD,
            -> SubscriptionOutcome.INCOMING

            CallbackOperation.OUTGOING_MESSAGE -> SubscriptionOutcome.OUTGOING
        }
        when (direction) {
            SubscriptionOutcome.INCOMING -> IncomingMmsScheduler.enqueueRecoverySweep(context)

            SubscriptionOutcome.OUTGOING -> {
                val request = PeriodicWorkRequestBuilder<OutgoingMmsRecoveryWorker>(
                    RECOVERY_INTERVAL_HOURS,
                    TimeUnit.HOURS,
                ).build()
                // KEEP leaves an existing periodic schedule untouched, so repeated failures do not
                // restart its interval.
                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    "outgoing-mms-periodic-recovery",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
                // APPEND_OR_REPLACE chains this sweep after an unfinished one of the same name, or
                // replaces that chain if it failed or was cancelled, so back-to-back failures
                // queue sweeps rather than dropping them.
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    "outgoing-mms-recovery-sweep",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    OneTimeWorkRequestBuilder<OutgoingMmsRecoveryWorker>().build(),
                )
            }
        }
    }

    private companion object {
        /** The outgoing periodic sweep's interval, as OutgoingMmsRecoveryWorker schedules it. */
        const val RECOVERY_INTERVAL_HOURS = 6L
    }
}
