package com.lannerix.jennamessages.notifications

import B1.HashCombiner
import D.b_2
import W0.CharUtils
import Y1.MarkConversationRead
import Y1.MessageUtils
import Y1.ValidAction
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

class MarkConversationReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Only this exact action string is handled; any other action, including null, is logged
        // and dropped before access is checked.
        if (action != "com.lannerix.jennamessages.action.MARK_READ") {
            HashCombiner.logWithValue("Ignoring unexpected action: ", action, "MarkConversationRead")
            return
        }
        val appContext = context.applicationContext
        // Messaging access is active only with the SMS role held and every required permission granted.
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        val active = SubscriptionsError
        // Checks run in order (role available, role held, then permissions), so only the first
        // failing step is reported.
        val access = if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            RoleUnavailable
        } else if (!roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
            RoleNotHeld
        } else {
            val missing = ArrayList<String>()
            for (permission in MessagingPermissions.requiredPermissions) {
                // A nonzero result counts the permission as missing; every missing permission is
                // collected, not just the first.
                if (b_2.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else active
        }
        // Any result other than the active value stops here, before the intent is parsed.
        if (access != active) {
            Log.e("MarkConversationRead", "Ignoring mark-read because messaging access is not active")
            return
        }
        val validated = MessageUtils.parseActionIntent(intent)
        if (validated !is ValidAction) {
            Log.e("MarkConversationRead", "Invalid mark-read action: $validated")
            return
        }
        val readAction = validated.action
        CharUtils.runAsync(
            this,
            "MarkConversationRead",
            MarkConversationRead(context = context, threadId = readAction.threadId, null),
        )
    }
}
