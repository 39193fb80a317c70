/*
 * Follows one incoming MMS notification through a pause and a resume. With no SMS role held,
 * processing its operation leaves it PREPARED and asks SmsManager for no download. After the role
 * and permissions are granted, one run of IncomingMmsRecoveryWorker moves it to
 * DOWNLOAD_DISPATCHED, with the push's content location as the download URL.
 */
package app.mms

import access.MessagingAccess
import android.app.role.RoleManager
import android.telephony.SmsManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.mms4.pdu
import app.mms4.pduFrom
import com.lannerix.jennamessages.mms.incoming.IncomingMmsRecoveryWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingMmsAccessPauseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aStepWithoutAccessPausesAndTheRecoverySweepResumesIt() = runBlocking {
        @Suppress("DEPRECATION")
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).apply { clearLastDownloadedMultimediaMessageParams() }
        val push = pdu(0x8C, 0x82, 0x98, "P1", 0x8D, 0x92, *pduFrom, 0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00, 0x88, 0x04, 0x81, 0x02, 0x7F, 0xFF, 0x83, "http://127.0.0.1/mms/P1")
        // The cast fails the test unless the push is accepted.
        val token = (DispositionState.acceptPush(app, push, 1, System.currentTimeMillis()) as PushOutcome.Accepted).operation.token
        // The role is not held: the step leaves the operation where it was and downloads nothing.
        assertEquals(IncomingMmsState.PREPARED, DispositionState.process(app, token)!!.state)
        assertNull(sms.lastDownloadedMultimediaMessageParams)

        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_SMS); addHeldRole(RoleManager.ROLE_SMS) }
        shadowOf(app).grantPermissions(*MessagingAccess.REQUIRED_PERMISSIONS.toTypedArray())
        TestListenableWorkerBuilder<IncomingMmsRecoveryWorker>(app).build().doWork()
        // The dispatch can finish after doWork returns, so this polls the stored state every 20
        // ms, for up to about four seconds, while it is still PREPARED.
        repeat(200) { if (DispositionState.load(app, token)!!.state == IncomingMmsState.PREPARED) Thread.sleep(20) }
        assertEquals(IncomingMmsState.DOWNLOAD_DISPATCHED, DispositionState.load(app, token)!!.state)
        assertEquals("http://127.0.0.1/mms/P1", sms.lastDownloadedMultimediaMessageParams.locationUrl)
    }
}
