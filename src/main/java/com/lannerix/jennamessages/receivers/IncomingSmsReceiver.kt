/*
 * Handles SMS_DELIVER broadcasts. It rejects other actions, checks the SMS role and the required
 * permissions, parses the PDUs and assembles the parts into one AssembledIncomingSms. It then
 * picks the subscription id from the intent and hands everything to runIncomingSms through
 * launchAsync, together with the receive time; each rejection sets a result code and returns. The
 * companion adds two extension helpers: one records a message in the AI database and queues its
 * classification, and the other loads up to seven recent messages of a thread, falling back to the
 * message itself.
 */
package com.lannerix.jennamessages.receivers

import access.Active
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import app.ai.store.AiReceivedMessageEntity
import app.ai.store.AiSupport
import app.receivers.work.runIncomingSms
import app.sms.AssembledIncomingSms
import app.sms.EmptyBody
import app.sms.Failure
import app.sms.IncomingSmsPart
import app.sms.InvalidTimestamp
import app.sms.MissingAddress
import app.sms.MultipleSenders
import app.sms.NoMessages
import app.sms.SmsMessageStore as SmsProvider
import app.sms.Success
import app.sms.ValueHolder
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import android.util.Log
import com.lannerix.jennamessages.ai.AiDatabase
import app.messaging3.Message
import receiversupport.launchAsync
import java.util.ArrayList

class IncomingSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) {
            // The code is set before returning, so the broadcast carries a code even though
            // nothing was read.
            resultCode = 4
            Log.w("IncomingSmsReceiver", "Received unsupported action: ${intent.action}")
            return
        }

        val appContext = context.applicationContext
        // Messaging access is active only with the SMS role held and every required permission granted.
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        val active = Active
        val access = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            val missing = ArrayList<String>()
            for (permission in MessagingAccess.REQUIRED_PERMISSIONS) {
                // A non-zero result means not granted, and all missing permissions are collected.
                if (ContextCompat.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else active
        }
        if (access != active) {
            // The broadcast is refused with code 4 before any PDU is parsed.
            resultCode = 4
            Log.e("IncomingSmsReceiver", "Ignoring incoming SMS because messaging access is not active")
            return
        }
        // getMessagesFromIntent can throw on malformed PDUs, and the catch turns that into a
        // result code instead of a crash.
        val messages: List<SmsMessage> = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent).toList()
        } catch (throwable: Exception) {
            // The code depends on the platform level: 7 on Android 11 (R) and later, 2 before
            // that.
            resultCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 7 else 2
            Log.e("IncomingSmsReceiver", "Could not parse incoming SMS PDUs", throwable)
            return
        }
        val parts = messages.map { message ->
            IncomingSmsPart(
                address = message.displayOriginatingAddress ?: message.originatingAddress,
                body = message.displayMessageBody ?: message.messageBody,
                sentTimestampMillis = message.timestampMillis,
                serviceCenterAddress = message.serviceCenterAddress,
            )
        }
        // All parts must come from one non-blank sender; their bodies are joined in order.
        val assembled = if (parts.isEmpty()) {
            NoMessages
        } else {
            // Only the first part's address is checked for blank; every other part is compared to
            // it exactly.
            val address = parts.first().address?.takeUnless { it.isBlank() }
            if (address == null) {
                MissingAddress
            } else if (parts.any { it.address != address }) {
                MultipleSenders
            } else {
                val body = buildString {
                    for (part in parts) {
                        // A null body adds nothing, so parts with the bodies "Hel", null and "lo"
                        // join to "Hello".
                        append(part.body ?: "")
                    }
                }
                if (body.isEmpty()) {
                    EmptyBody
                } else {
                    // The first part's sent time and service center stand for the whole message,
                    // and a time of 0 or less is rejected.
                    val timestampMillis = parts.first().sentTimestampMillis
                    if (timestampMillis <= 0L) {
                        InvalidTimestamp
                    } else {
                        Success(
                            AssembledIncomingSms(
                                address,
                                body,
                                timestampMillis,
                                parts.first().serviceCenterAddress,
                            ),
                        )
                    }
                }
            }
        }
        if (assembled !is Success) {
            // Every assembly failure is reported with code 2 and logged with its variant.
            resultCode = 2
            Log.e("IncomingSmsReceiver", "Incoming SMS assembly failed: $assembled")
            return
        }

        // The "subscription" extra wins when present, even if EXTRA_SUBSCRIPTION_INDEX is also
        // set. With neither extra, INVALID_SUBSCRIPTION_ID (-1) is passed on.
        val subscriptionId = if (intent.hasExtra("subscription")) {
            intent.getIntExtra("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        } else {
            intent.getIntExtra(
                SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.INVALID_SUBSCRIPTION_ID,
            )
        }

        // The time is taken before launch, so it reflects when the broadcast arrived rather than
        // when the work ran.
        val receivedMillis = System.currentTimeMillis()
        launchAsync("IncomingSmsReceiver") { pendingResult ->
            runIncomingSms(context, pendingResult, assembled, receivedMillis, subscriptionId)
        }
    }

    companion object {
        const val INITIAL_RESULT_CODE = 0

        @JvmStatic
        suspend fun IncomingSmsReceiver.scheduleHistoryRefresh(
            context: Context,
            record: Message,
        ) {
            // Messages dated more than a day before installation are skipped.
            val firstInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            // 86400000 ms is 24 hours. With installation at time T, a message dated T minus 25
            // hours returns here, while one dated T minus 23 hours is stored.
            if (record.timestampMillis < firstInstallTime - 86400000L) return
            val dao = AiDatabase.getInstance(context).getMessageDao()
            // insert returns the new row id, which is the id passed to the classification request.
            val id = dao.insert(
                AiReceivedMessageEntity(
                    threadId = record.threadId,
                    timestampMillis = record.timestampMillis,
                    address = record.address.orEmpty(),
                    body = record.body,
                ),
            )
            // ExistingWorkPolicy.KEEP leaves any work already queued under the same name in place
            // instead of replacing it.
            AiSupport.enqueueClassification(context, id, ExistingWorkPolicy.KEEP, 0L)
        }

        @JvmStatic
        suspend fun IncomingSmsReceiver.loadUnreadHistory(
            provider: SmsProvider,
            record: Message,
        ): List<Message> {
            // A Failure result is logged and yields a list holding only the record.
            val result = provider.queryThread(record.threadId)
            return when (result) {
                is ValueHolder -> {
                    val messages = result.value
                    val threadId = record.threadId
                    // The thread id is checked only after a successful query, so a non-positive id
                    // throws IllegalArgumentException here but not on the Failure path.
                    require(threadId > 0L) { "threadId must be positive" }
                    // Messages from other threads are dropped, and the rest are sorted oldest
                    // first and cut to the newest seven. With 10 matching messages the last 7 by
                    // timestamp remain; with none, only the record is returned.
                    messages.asSequence()
                        .filter { it.threadId == threadId }
                        .sortedBy { it.timestampMillis }
                        .toList()
                        .takeLast(7)
                        .ifEmpty { listOf(record) }
                }
                is Failure -> result.reason.let { reason ->
                    Log.w("IncomingSmsReceiver", "Could not load unread notification history: $reason")
                    listOf(record)
                }
            }
        }
    }
}
