package com.lannerix.jennamessages.receivers

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import access.MessagingAccess
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared setup of the SMS job tests: the SMS role and permissions, ordered broadcasts awaited. */
object SmsTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantMessagingAccess(permissions: Boolean = true) {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        roles.addHeldRole(RoleManager.ROLE_SMS)
        if (permissions) {
            shadowOf(app).grantPermissions(*(MessagingAccess.REQUIRED_PERMISSIONS + Manifest.permission.POST_NOTIFICATIONS).toTypedArray())
        }
    }

    /** Sends an ordered broadcast and waits until its receivers (and their async work) finished. */
    fun sendOrdered(intent: Intent): Int {
        var result: Int? = null
        val done = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = resultCode
            }
        }
        app.sendOrderedBroadcast(intent.setPackage(app.packageName), null, done, null, Activity.RESULT_CANCELED, null, null)
        awaitMain { result != null }
        return result!!
    }

    /** Runs the main looper until condition holds (work on other threads posts back to it). */
    fun awaitMain(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("condition not reached")
    }
}
