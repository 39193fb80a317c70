/*
 * Handles SMS delivery-report broadcasts and records per-part delivery progress for the message
 * they belong to. onReceive checks the action and then requires that the SMS role is available and
 * held and that every MessagingAccess.REQUIRED_PERMISSIONS entry is granted. It parses the message
 * identity from the intent and decodes the "pdu" and "format" extras into a StatusResult.
 * Delivered and failed outcomes go on a background task to DeliveryProgressTracker, whose result
 * applyDeliveryProgress turns into a store status update or a log line. Invalid reports and
 * Ignored ones, meaning still pending, stop in onReceive.
 */
package com.lannerix.jennamessages.receivers

import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import android.util.Log
import androidx.core.content.ContextCompat
import access.Active as AccessActive
import access.MessagingAccess
import access.MissingPermissions as PermissionsMissing
import access.RoleNotHeld
import access.RoleUnavailable
import receiversupport.launchAsync
import intents.parseResult as parseDeliveredCallback
import smsdelivery.AllPartsDelivered
import smsdelivery.AlreadyDelivered
import smsdelivery.AlreadyFailed
import smsdelivery.DeliveredStatus
import smsdelivery.DeliveryProgressCorrupt
import smsdelivery.DeliveryProgressPersistFailed
import smsdelivery.DeliveryProgressRecorded
import smsdelivery.DeliveryProgressResult
import smsdelivery.DeliveryProgressTracker
import app.sms.FailedStatus
import smsdelivery.Ignored
import smsdelivery.InvalidMultipartCallback
import app.sms.InvalidStatus
import smsdelivery.PartDeliveryFailed
import smsdelivery.PartsPending
import smsdelivery.PduFormat
import app.sms.SmsMessageStore
import app.sms.StatusResult
import app.sms.WriteFailure
import app.sms.ValidResult
import app.messaging3.MessageStatus as SmsDeliveryState

class SmsDeliveredReceiver : BroadcastReceiver() {

    /**
     * Only AllPartsDelivered and PartDeliveryFailed write to the store; each write sets the enum
     * state plus raw column values, type 2 with status 0 or 64, and a label used for the update.
     */
    suspend fun applyDeliveryProgress(context: Context, messageId: Long, progress: DeliveryProgressResult) {
        val store = SmsMessageStore(context.applicationContext)
        when (progress) {
            is DeliveryProgressRecorded -> when (progress.update) {
                AllPartsDelivered -> {
                    val values = ContentValues()
                    values.put("type", 2)
                    values.put("status", 0)
                    val result = store.updateStatus(messageId, SmsDeliveryState.DELIVERED, values, "mark delivered")
                    // A failed write is logged and not retried, so the stored state can lag behind
                    // the tracker's recorded progress.
                    if (result is WriteFailure) {
                        Log.e(TAG, "Could not persist SMS delivery state: ${result.key}")
                    }
                }

                is PartDeliveryFailed -> {
                    val values = ContentValues()
                    values.put("type", 2)
                    values.put("status", 64)
                    val result = store.updateStatus(
                        messageId,
                        SmsDeliveryState.DELIVERY_FAILED,
                        values,
                        "mark delivery failed",
                    )
                    if (result is WriteFailure) {
                        Log.e(TAG, "Could not persist SMS delivery state: ${result.key}")
                    }
                }

                InvalidMultipartCallback -> Log.e(TAG, "Invalid multipart delivery callback for message $messageId")

                // Final states and partial progress need no write, so a duplicate report after
                // completion changes nothing.
                AlreadyDelivered, AlreadyFailed, is PartsPending -> Unit
            }

            is DeliveryProgressCorrupt -> Log.e(TAG, "Corrupt delivery progress state: ${progress.reason}")

            is DeliveryProgressPersistFailed -> Log.e(TAG, "Could not persist delivery progress: ${progress.error}")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.lannerix.jennamessages.action.SMS_DELIVERED") {
            Log.w(TAG, "Ignoring unexpected action: ${intent.action}")
            return
        }

        val appContext = context.applicationContext
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        // Checks run in order, role availability, role held, then permissions, and any result
        // other than AccessActive drops the callback.
        val access = if (!roleManager.isRoleAvailable("android.app.role.SMS")) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld("android.app.role.SMS")) {
            RoleNotHeld
        } else {
            val missing = ArrayList<String>()
            for (permission in MessagingAccess.REQUIRED_PERMISSIONS) {
                // A result of 0 is PERMISSION_GRANTED; every missing permission is collected, not
                // just the first.
                if (ContextCompat.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) PermissionsMissing(missing) else AccessActive
        }
        if (access != AccessActive) {
            Log.e(TAG, "Ignoring delivery callback because messaging access is not active")
            return
        }

        // The identity is parsed before the PDU, so a callback without a valid identity is dropped
        // even if its report is well-formed.
        val callback = parseDeliveredCallback(intent)
        if (callback !is ValidResult) {
            Log.e(TAG, "Invalid delivered callback: $callback")
            return
        }

        val pdu = intent.getByteArrayExtra("pdu")
        // format is only read when a PDU is present; either missing yields InvalidStatus(-1)
        // because there is no provider status to report.
        val format = if (pdu != null) intent.getStringExtra("format") else null
        val outcome: StatusResult = when {
            pdu == null -> InvalidStatus(-1)
            format == null -> InvalidStatus(-1)
            else -> {
                val pduFormat = when (format) {
                    "3gpp" -> PduFormat.THREE_GPP
                    "3gpp2" -> PduFormat.THREE_GPP2
                    else -> null
                }
                if (pduFormat == null) {
                    InvalidStatus(-1)
                } else {
                    // createFromPdu failures are caught and logged, then treated the same as a
                    // null result.
                    val message = try {
                        SmsMessage.createFromPdu(pdu, format)
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not parse delivery report PDU", e)
                        null
                    }
                    if (message == null) {
                        InvalidStatus(-1)
                    } else if (!message.isStatusReportMessage) {
                        // A PDU that parses but is not a status report keeps its status for the
                        // log yet is still invalid.
                        InvalidStatus(message.status)
                    } else {
                        val status = message.status
                        // 3GPP examples: status 0 is delivered, 32 is Ignored as still trying, 64
                        // fails with 64, and 300 falls outside every range and is invalid.
                        when (pduFormat) {
                            // TP-Status ranges: completed, still trying, permanent failure.
                            PduFormat.THREE_GPP -> when (status) {
                                in 0 until 32 -> DeliveredStatus
                                in 32 until 64 -> Ignored
                                in 64 until 256 -> FailedStatus(status)
                                else -> InvalidStatus(status)
                            }

                            // Error class is carried in the top byte of the status.
                            PduFormat.THREE_GPP2 -> {
                                val errorClass = status ushr 16
                                // The low 16 bits must be zero: 0x02000000 is Ignored, 0x03000000
                                // fails, and 0x03000001 is invalid despite its top byte of 3.
                                if (errorClass < 0 || errorClass >= 65536 || (status and 0xffff) != 0) {
                                    InvalidStatus(status)
                                } else {
                                    when ((status ushr 24) and 0xff) {
                                        0 -> DeliveredStatus
                                        2 -> Ignored
                                        3 -> FailedStatus(status)
                                        else -> InvalidStatus(status)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        when (outcome) {
            is InvalidStatus -> Log.e(
                TAG,
                "Invalid delivery report status: ${outcome.providerStatus}",
            )

            // A pending report records nothing, so a later final report for the same part decides
            // the outcome.
            Ignored -> Unit
            else -> {
                val identity = callback.identity
                // Recording happens before applying, because applyDeliveryProgress acts only on
                // the tracker's result for this identity.
                launchAsync(TAG) {
                    val progress = DeliveryProgressTracker(context.applicationContext).record(identity, outcome)
                    applyDeliveryProgress(context, identity.messageId, progress)
                }
            }
        }
    }

    private companion object {
        const val TAG = "SmsDeliveredReceiver"
    }
}
