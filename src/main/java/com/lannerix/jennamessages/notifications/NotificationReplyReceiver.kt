/*
 * Handles an inline reply typed into a notification. It runs the same role and permission check as
 * the mark-read receiver, then validates the intent with MessageUtils.parseActionIntent and reads
 * the typed text from RemoteInput. It also requires the validated action to carry both an address
 * and a subscription id. Only when every step passes does it start runNotificationReplyJob through
 * launchAsync, using the address as the thread key.
 */
package com.lannerix.jennamessages.notifications

import access.Active
import access.MessagingAccess
import access.MissingPermissions
import access.RoleNotHeld
import access.RoleUnavailable
import androidx.core.content.ContextCompat
import app.notification.helpers.MessageUtils
import app.notification.helpers.Valid as ValidAction
import app.notification.helpers.runNotificationReplyJob
import android.app.RemoteInput
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import receiversupport.launchAsync
import java.util.ArrayList

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A null or different action is logged as a warning and dropped.
        if (action != "com.lannerix.jennamessages.action.NOTIFICATION_REPLY") {
            Log.w("NotificationReply", "Ignoring unexpected action: $action")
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
                // A non-zero result means not granted, and every missing permission is kept so
                // that MissingPermissions lists them all.
                if (ContextCompat.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else active
        }
        // Any state but Active ends the broadcast before the reply text is read.
        if (access != active) {
            Log.e("NotificationReply", "Ignoring notification reply because messaging access is not active")
            return
        }
        val validated = MessageUtils.parseActionIntent(intent)
        if (validated !is ValidAction) {
            Log.e("NotificationReply", "Invalid notification reply action: $validated")
            return
        }
        // The key "notification_reply" must match the key of the RemoteInput attached to the
        // notification action. A missing bundle, a missing key or an empty string all end at the
        // check below.
        val body = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("notification_reply")
            ?.toString()
        // Whitespace-only text is not empty, so it passes and is sent as typed.
        if (body.isNullOrEmpty()) {
            Log.e("NotificationReply", "Notification reply did not contain text")
            return
        }
        val replyAction = validated.action
        val recipient = replyAction.address
        val subscriptionId = replyAction.subscriptionId
        // Both values are nullable on the action, and a reply missing either one is dropped rather
        // than sent without it.
        if (recipient == null || subscriptionId == null) {
            Log.e("NotificationReply", "Notification reply is missing recipient or subscription context")
            return
        }
        // The address doubles as threadKey, and the whole validated action is passed along with
        // the text and the subscription id.
        launchAsync("NotificationReply") {
            runNotificationReplyJob(
                context = context,
                threadKey = recipient,
                replyText = body,
                subscriptionId = subscriptionId,
                action = replyAction,
            )
        }
    }
}
