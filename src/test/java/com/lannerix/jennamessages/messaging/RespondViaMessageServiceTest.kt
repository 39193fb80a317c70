/*
 * Starts RespondViaMessageService the way the platform's respond-via-message action would, then
 * checks what was stored and sent and that the service stopped itself.
 */
package com.lannerix.jennamessages.messaging

import android.content.Intent
import android.net.Uri
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.lannerix.jennamessages.receivers.SmsTestSupport.awaitMain
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sentParts
import com.lannerix.jennamessages.receivers.SmsTestSupport.storedSms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RespondViaMessageServiceTest {
    /**
     * Starts the service with a reply text and subscription index 1, calls onStartCommand with
     * flags 0 and start id 1, and returns the service instance.
     */
    private fun respond(data: String) = Robolectric.buildService(
        RespondViaMessageService::class.java,
        Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse(data))
            .putExtra(Intent.EXTRA_TEXT, "Can't talk now")
            .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 1),
    ).create().startCommand(0, 1).get()

    @Test
    fun respondViaMessageSendsTheTextAndStopsTheService() {
        grantMessagingAccess()
        val service = respond("smsto:+15550100")
        // Sending finishes after onStartCommand returns, so the test waits on the main thread
        // until the service has stopped itself.
        awaitMain { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf("4|+15550100|Can't talk now|1"), storedSms())
        assertEquals(listOf("Can't talk now"), sentParts())
    }

    @Test
    fun severalRecipientsAreRefused() {
        grantMessagingAccess()
        // Refusal is immediate: the service has already stopped itself when startCommand returns,
        // and no part is sent.
        assertEquals(true, shadowOf(respond("sms:+15550100,+15550101")).isStoppedBySelf)
        assertNull(sentParts())
    }
}
