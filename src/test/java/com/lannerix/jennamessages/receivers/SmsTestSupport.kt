package com.lannerix.jennamessages.receivers

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.CarrierConfigManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import access.MessagingAccess
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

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

    /** The SMS role, and the SIMs [subscriptions] (slot = id - 1), readable, each with its carrier's default config. */
    fun withSims(vararg subscriptions: Int = intArrayOf(1)) {
        grantMessagingAccess()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            subscriptions.map { SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1).buildSubscriptionInfo() },
        )
        for (id in subscriptions) {
            shadowOf(app.getSystemService(CarrierConfigManager::class.java)).setConfigForSubId(id, CarrierConfigManager.getDefaultConfig())
        }
    }

    /** Sends an ordered broadcast and waits until its receivers (and their async work) finished. */
    fun sendOrdered(intent: Intent, initialCode: Int = Activity.RESULT_CANCELED): Int {
        var result: Int? = null
        val done = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = resultCode
            }
        }
        app.sendOrderedBroadcast(intent.setPackage(app.packageName), null, done, null, initialCode, null, null)
        awaitMain { result != null }
        return result!!
    }

    /** An incoming SMS from +31641600986 ("How are you?") on subscription 1, as the platform delivers it. */
    fun deliverSms(vararg pdus: String = arrayOf(PDU)): Int = sendOrdered(
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", pdus.map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.toTypedArray<Any>())
            .putExtra("format", "3gpp")
            .putExtra("subscription", 1),
    )

    /** Rows of content://sms as "type|address|body|read", oldest first. */
    fun storedSms(): List<String> = app.contentResolver.query(
        Telephony.Sms.CONTENT_URI, arrayOf("type", "address", "body", "read"), null, null, "_id",
    )!!.use { rows ->
        List(rows.count) { rows.moveToNext(); "${rows.getInt(0)}|${rows.getString(1)}|${rows.getString(2)}|${rows.getInt(3)}" }
    }

    /** The SmsManager that the app sends through for subscription 1. */
    fun sentParts(): List<String>? =
        shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
            .lastSentMultipartTextMessageParams?.parts

    // SMS-DELIVER from +31641600986, "How are you?", sent 2002-08-26 19:37:41 +02:00.
    const val PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"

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
