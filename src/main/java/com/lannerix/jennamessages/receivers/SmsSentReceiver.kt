/*
 * Handles the broadcast reporting that an outgoing SMS send attempt finished, and records the
 * outcome in the message store. onReceive filters by action, requires the SMS role and every
 * permission in MessagingAccess.REQUIRED_PERMISSIONS, and parses the message identity from the
 * intent. It then hands the identity, result code and optional error code to handleSmsSent on a
 * coroutine started by launchAsync. processSentState turns a StoreResult into store updates: a
 * completed send marks the row sent, while a failed part, invalid multipart, corrupt state or
 * storage failure marks it failed and posts a failure notification. Write and notification
 * failures are only logged.
 */
package com.lannerix.jennamessages.receivers

import access.Active as AccessGranted
import access.MessagingAccess
import access.MissingPermissions as PermissionsMissing
import access.RoleNotHeld
import access.RoleUnavailable
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import receiversupport.launchAsync
import app.messaging3.MessageStatus
import intents.parseResult
import app.messaging2.MessageHandler
import app.receivers.work.handleSmsSent
import app.notification.helpers.Failed as FailedDispatch
import app.sms.CorruptState
import sms.Deferred
import app.sms.DraftResult
import app.sms.FailedPartOutcome
import sms.Ignored
import sms.InvalidMultipart
import sms.Progress
import app.sms.Recorded
import sms.Sent
import app.sms.SmsMessageStore
import app.sms.StorageFailure
import app.sms.StoreResult
import app.sms.ValidResult
import app.sms.WriteFailure
import java.util.ArrayList

class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Exact string match, so any other action, or none, is logged and dropped before any role
        // or permission check runs.
        if (intent.action != "com.lannerix.jennamessages.action.SMS_SENT") {
            Log.e(TAG, "Ignoring unexpected action: ${intent.action}")
            return
        }

        // Only handle callbacks while this app holds the SMS role and every required permission.
        val appContext = context.applicationContext
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        // The checks run in order: role available, then role held, then permissions. The first
        // failing check decides the state, so permissions are only examined when the role is held.
        val access = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            // Collects every denied permission rather than stopping at the first, so
            // PermissionsMissing carries the full list. An empty list yields AccessGranted.
            val missing = ArrayList<String>()
            for (permission in MessagingAccess.REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) PermissionsMissing(missing) else AccessGranted
        }

        if (access != AccessGranted) {
            Log.e(TAG, "Ignoring sent callback because messaging access is not active")
            return
        }

        // Only a ValidResult carries an identity. Any other result is logged with its value, and
        // the callback ends without touching the store.
        val identityResult = parseResult(intent)
        if (identityResult !is ValidResult) {
            Log.e(TAG, "Invalid sent callback: $identityResult")
            return
        }

        // Captured into a local so the async block uses the result code read during onReceive.
        val resultCode = resultCode
        // The hasExtra check keeps an absent error code as null instead of the default 0, so a
        // real 0 and a missing value stay distinguishable.
        val errorCode = if (intent.hasExtra("errorCode")) {
            intent.getIntExtra("errorCode", 0)
        } else {
            null
        }

        // onReceive returns right after launching this block and does not wait for handleSmsSent
        // to finish.
        launchAsync(TAG) {
            handleSmsSent(
                request = identityResult.identity,
                buildCategory = errorCode,
                androidOsVersionInt = resultCode,
                context = context,
            )
        }
    }

    companion object {
        private const val TAG = "SmsSentReceiver"

        suspend fun processSentState(
            receiver: SmsSentReceiver,
            context: Context,
            messageId: Long,
            threadId: Long,
            address: String,
            outcome: StoreResult,
        ) {
            val store = SmsMessageStore(context.applicationContext)
            when (outcome) {
                is Recorded -> when (outcome.outcome) {
                    // A single updateStatus call sets the type to sent, the status to pending and
                    // DATE_SENT to the current time in epoch milliseconds.
                    Sent -> {
                        val now = System.currentTimeMillis()
                        val values = ContentValues().apply {
                            put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
                            put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
                            put(Telephony.Sms.DATE_SENT, now)
                        }
                        receiver.logPersistError(
                            store.updateStatus(messageId, MessageStatus.SENT, values, "mark sent")
                        )
                    }

                    is FailedPartOutcome -> {
                        // The row is marked failed before notifying. A failed write is only
                        // logged, so the notification is still attempted.
                        receiver.logPersistError(store.markSendFailed(messageId))
                        receiver.showSendFailureNotification(threadId, context, address)
                    }

                    InvalidMultipart -> {
                        Log.e(TAG, "Invalid multipart sent callback for message $messageId")
                        receiver.logPersistError(store.markSendFailed(messageId))
                        receiver.showSendFailureNotification(threadId, context, address)
                    }

                    // These outcomes change neither the stored row nor notifications.
                    Ignored,
                    Deferred,
                    is Progress,
                    -> Unit
                }

                is CorruptState -> {
                    // Unreadable progress state gets the same handling as a failed part: the row
                    // is marked failed and the user is notified.
                    Log.e(TAG, "Corrupt sent progress state: ${outcome.key}")
                    receiver.logPersistError(store.markSendFailed(messageId))
                    receiver.showSendFailureNotification(threadId, context, address)
                }

                is StorageFailure -> {
                    Log.e(TAG, "Could not persist sent progress: ${outcome.key}")
                    receiver.logPersistError(store.markSendFailed(messageId))
                    receiver.showSendFailureNotification(threadId, context, address)
                }
            }
        }
    }

    /**
     * Only a FailedDispatch result is logged, with its cause. Every other result is ignored.
     */
    private fun showSendFailureNotification(threadId: Long, context: Context, address: String) {
        when (val result = MessageHandler(context, 17)
            .lookupAddress(address, threadId)) {
            is FailedDispatch -> Log.e(TAG, "Could not post send failure notification", result.cause)
            else -> Unit
        }
    }

    /**
     * Only WriteFailure is logged. Every other DraftResult passes silently.
     */
    private fun logPersistError(outcome: DraftResult) {
        if (outcome is WriteFailure) {
            Log.e(TAG, "Could not persist SMS sent state: ${outcome.key}")
        }
    }
}
