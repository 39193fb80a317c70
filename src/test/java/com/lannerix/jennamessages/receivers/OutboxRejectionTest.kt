/*
 * Checks that sendViaOutbox refuses bad requests before it writes anything. An empty body or a
 * blank address returns Rejected(ComposerUnavailable). Subscription -1, the no-SIM case, returns
 * Rejected(ComposerRejected). The final query counts every SMS row, so a rejected request that
 * still inserted a row fails the test.
 */
package com.lannerix.jennamessages.receivers

import android.provider.Telephony
import app.messaging2.MessageHandler
import app.sms.Rejected
import app.sms.SendSmsRequest
import app.sms.SmsMessageStore
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import kotlinx.coroutines.runBlocking
import messaging.ComposerRejected
import messaging.ComposerUnavailable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxRejectionTest {
    @Test
    fun anEmptyMessageNoAddressOrNoSimIsRefusedWithTheScreensSendErrorAndWritesNoRow() {
        grantMessagingAccess()
        val outbox = MessageHandler(app, SmsMessageStore(app))
        runBlocking {
            assertEquals(Rejected(ComposerUnavailable), outbox.sendViaOutbox(SendSmsRequest("+15550100", "", 1)))
            // A lone space counts as no address.
            assertEquals(Rejected(ComposerUnavailable), outbox.sendViaOutbox(SendSmsRequest(" ", "hi", 1)))
            // A subscription id of -1 is the no-SIM case named by the test.
            assertEquals(Rejected(ComposerRejected), outbox.sendViaOutbox(SendSmsRequest("+15550100", "hi", -1)))
        }
        assertEquals(0, app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }
}
