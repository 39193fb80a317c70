/*
 * Handles the mark-read broadcast from a notification. It drops any other action, then checks that
 * the app holds the SMS role and every permission in MessagingAccess.REQUIRED_PERMISSIONS, then
 * validates the intent through MessageUtils.parseActionIntent. Only after all three checks pass
 * does it hand the thread id to markConversationRead through launchAsync. Each failed check logs
 * and returns without touching any conversation.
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
import app.notification.helpers.markConversationRead
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import receiversupport.launchAsync
import java.util.ArrayList

class MarkConversationReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The match is exact, so a null action also fails here and is logged.
        if (action != "com.lannerix.jennamessages.action.MARK_READ") {
            Log.w("MarkConversationRead", "Ignoring unexpected action: $action")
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
                // Any result other than 0 (PERMISSION_GRANTED) counts as missing, and every
                // missing permission is collected rather than just the first.
                if (ContextCompat.checkSelfPermission(appContext, permission) != 0) {
                    missing.add(permission)
                }
            }
            if (missing.isNotEmpty()) MissingPermissions(missing) else active
        }
        // Any outcome other than Active (role unavailable, role not held or missing permissions)
        // stops here, before the intent extras are read.
        if (access != active) {
            Log.e("MarkConversationRead", "Ignoring mark-read because messaging access is not active")
            return
        }
        val validated = MessageUtils.parseActionIntent(intent)
        // Only the Valid result carries an action; any other result is logged as it is.
        if (validated !is ValidAction) {
            Log.e("MarkConversationRead", "Invalid mark-read action: $validated")
            return
        }
        // The block passed to launchAsync uses only this thread id and the context.
        val readAction = validated.action
        launchAsync("MarkConversationRead") {
            markConversationRead(context = context, threadId = readAction.threadId)
        }
    }
}
