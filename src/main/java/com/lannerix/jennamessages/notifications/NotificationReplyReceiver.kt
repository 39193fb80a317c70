package com.lannerix.jennamessages.notifications

import B1.HashCombiner
import D.b_2
import W0.CharUtils
import Y1.MessageUtils
import Y1.NotificationReplyJob
import Y1.ValidAction
import android.app.RemoteInput
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import c2.MessagingPermissions
import c2.MissingPermissions
import c2.RoleNotHeld
import c2.RoleUnavailable
import c2.SubscriptionsError
import java.util.ArrayList

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only this exact action string is handled; a null action is ignored like any other.
        if (action != "com.lannerix.jennamessages.action.NOTIFICATION_REPLY") {
            HashCombiner.logWithValue("Ignoring unexpected action: ", action, "NotificationReply")
            return
        }
        val appContext = context.applicationContext
        // Messaging access is active only with the SMS role held and every required permission granted.
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        val active = SubscriptionsError
        // This is the same access gate as the other receivers: role available, role held, then all
        // required permissions, with only the first failing step reported.
        val access = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            val missing = ArrayList<String>()
            for (permission in MessagingPermissions.requiredPermissions) {
                if (b_2.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else active
        }
        if (access != active) {
            Log.e("NotificationReply", "Ignoring notification reply because messaging access is not active")
            return
        }
        val validated = MessageUtils.parseActionIntent(intent)
        if (validated !is ValidAction) {
            Log.e("NotificationReply", "Invalid notification reply action: $validated")
            return
        }
        // The reply text is read from the RemoteInput results under the key "notification_reply";
        // a missing bundle or key yields null.
        val body = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("notification_reply")
            ?.toString()
        // Null and empty text are rejected, but text made only of whitespace still passes.
        if (body.isNullOrEmpty()) {
            Log.e("NotificationReply", "Notification reply did not contain text")
            return
        }
        val replyAction = validated.action
        val recipient = replyAction.address
        val subscriptionId = replyAction.subscriptionId
        // Both the address and the subscription id must be present, and this is checked only after
        // the text was read; without either, the reply is dropped rather than queued.
        if (recipient == null || subscriptionId == null) {
            Log.e("NotificationReply", "Notification reply is missing recipient or subscription context")
            return
        }
        CharUtils.runAsync(
            this,
            "NotificationReply",
            NotificationReplyJob(
                context = context,
                recipient = recipient,
                messageBody = body,
                subscriptionId = subscriptionId,
                action = replyAction,
                null,
            ),
        )
    }
}
