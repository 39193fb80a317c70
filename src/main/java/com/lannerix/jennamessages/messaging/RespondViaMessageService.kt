/*
 * Handles a respond-via-message start request in three stages. It first checks that the SMS role
 * is available and held and that every permission in MessagingAccess.REQUIRED_PERMISSIONS is
 * granted. It then validates the intent into one recipient, a non-empty body and a valid
 * subscription, and launches RespondViaMessageAction on an IO coroutine. Each rejection logs,
 * calls stopSelfResult with its start id and returns START_NOT_STICKY, while an accepted request
 * hands its start id to the action instead. The coroutine scope lives as long as the service and
 * is cancelled in onDestroy.
 */
package com.lannerix.jennamessages.messaging

import access.Active
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import android.app.Service
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import sms.InvalidSubscriptionId
import sms.MissingBody
import sms.MissingRecipient
import sms.MultipleRecipients
import sms.NullIntent
import app.sms.RespondViaMessageAction
import app.sms.SendSmsRequest
import sms.SmsSchemes
import app.sms.ValidRequest
import sms.WrongAction

/**
 * Default-app entry point for respond-via-message SMS sends.
 *
 * It reads only the exact destination, the message body and the optional
 * subscription identifier from the incoming intent.
 */
class RespondViaMessageService : Service() {
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and the other sends launched
     * from it, and Dispatchers.IO moves the work off the main thread that runs onStartCommand.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * No binder is offered, so requests arrive as start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = applicationContext
        val roleManager = context.getSystemService(RoleManager::class.java)
        // Access is decided in order (role unavailable, then role not held, then missing
        // permissions), so only the first failing check is reported.
        val access = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            // Every ungranted permission is collected rather than stopping at the first one, so
            // MissingPermissions lists all of them.
            val missing = ArrayList<String>()
            for (permission in MessagingAccess.REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else Active
        }
        // Any state other than Active drops the intent, and the access value itself is not
        // included in the log.
        if (access != Active) {
            Log.e(TAG, "Ignoring respond-via-message because messaging access is not active")
            // stopSelfResult stops the service only if this start id is still the most recent one.
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        // Validation yields the first failing reason in this order: null intent, wrong action,
        // missing recipient, multiple recipients, missing body, invalid subscription.
        val request = if (intent == null) {
            NullIntent
        } else if (intent.action != TelephonyManager.ACTION_RESPOND_VIA_MESSAGE) {
            WrongAction
        } else {
            val data = intent.data
            // The scheme is lower-cased before the membership check, so SMSTO and smsto are
            // compared as the same string.
            val scheme = data?.scheme?.lowercase()
            // Only the part before any query string is taken as the destination.
            val recipient = if (scheme in SmsSchemes.supported) {
                // For smsto:12345?body=hi the recipient is 12345, while a blank part or an
                // unsupported scheme gives null and leads to MissingRecipient.
                data?.schemeSpecificPart?.substringBefore('?')?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            if (recipient == null) {
                MissingRecipient
            } else if (recipient.contains(',') || recipient.contains(';')) {
                MultipleRecipients
            } else {
                // An absent or empty EXTRA_TEXT rejects the request, but a body of only spaces
                // passes because only isNotEmpty is checked.
                val body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
                    ?.toString()
                    ?.takeIf { it.isNotEmpty() }
                if (body == null) {
                    MissingBody
                } else {
                    // A present subscription extra is used as is, including the -1 that
                    // getIntExtra returns when the value is not an int. Only an absent extra falls
                    // back to the default SMS subscription, and either value must then pass
                    // isValidSubscriptionId.
                    val subscriptionId = (
                        if (intent.hasExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX)) {
                            intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
                        } else {
                            null
                        }
                        ) ?: SubscriptionManager.getDefaultSmsSubscriptionId()
                    if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
                        InvalidSubscriptionId
                    } else {
                        ValidRequest(SendSmsRequest(recipient, body, subscriptionId))
                    }
                }
            }
        }
        // The log line includes the string form of the rejection reason.
        if (request !is ValidRequest) {
            Log.e(TAG, "Could not handle respond-via-message request: $request")
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        // The send runs asynchronously and onStartCommand returns at once, so the action receives
        // the service and the start id it needs to finish the start itself.
        scope.launch {
            RespondViaMessageAction(
                service = this@RespondViaMessageService,
                request = request.request,
                startId = startId,
            ).invoke()
        }
        // With START_NOT_STICKY the system does not redeliver this intent if the process is killed
        // mid-send.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels any sends still running when the service is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "RespondViaMessage"
    }
}
