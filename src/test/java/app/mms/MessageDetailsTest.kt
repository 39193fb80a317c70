/*
 * Records an expired download for a freshly accepted notification, then opens
 * UnresolvedMmsActivity on that placeholder message and checks what it shows. The expected content
 * is the failed title, the expiry reason followed by the stored state, the sender from the
 * notification, and no parts or attachments. The SMS role and messaging permissions are granted
 * before the push is accepted.
 */
package app.mms

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import access.MessagingAccess
import app.mms4.pdu
import app.mms4.pduFrom
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.UnresolvedMmsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageDetailsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anExpiredDownloadShowsWhyAndWhatTheEngineHolds() {
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_SMS); addHeldRole(RoleManager.ROLE_SMS) }
        shadowOf(app).grantPermissions(*MessagingAccess.REQUIRED_PERMISSIONS.toTypedArray())
        val now = System.currentTimeMillis()
        val push = pdu(0x8C, 0x82, 0x98, "D1", 0x8D, 0x92, *pduFrom, 0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00, 0x88, 0x04, 0x81, 0x02, 0x7F, 0xFF, 0x83, "http://127.0.0.1/mms/D1")
        val accepted = (DispositionState.acceptPush(app, push, 1, now) as PushOutcome.Accepted).operation
        // The expired failure is stored against the accepted operation, and that is the state the
        // screen later reads back.
        DispositionState.handleFailure(app, accepted, LocalFailure(LocalFailureKind.EXPIRED), now)

        // The data URI carries the placeholder message id that acceptance created.
        val intent = Intent(app, UnresolvedMmsActivity::class.java).setData(Uri.parse("jennamessages://unresolved-mms/${accepted.placeholderMessageId}"))
        val activity = Robolectric.buildActivity(UnresolvedMmsActivity::class.java, intent).setup().get()
        val status = activity.findViewById<TextView>(R.id.status_text)
        // The status text is filled in later, so this runs queued main-thread work and waits 20 ms
        // per round, for up to 200 rounds, until the text is not empty.
        repeat(200) { if (status.text.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(app.getString(R.string.unresolved_mms_failed_title), status.text.toString())
        assertEquals(
            app.getString(R.string.unresolved_mms_failed_expired) + "\n\n" + app.getString(R.string.unresolved_mms_state_expired),
            activity.findViewById<TextView>(R.id.details_text).text.toString(),
        )
        // Only the first meta line is checked: it shows the sender number without the /TYPE=PLMN
        // suffix that it has in the PDU.
        assertEquals(app.getString(R.string.unresolved_mms_meta_sender, "+15551234567"), activity.findViewById<TextView>(R.id.meta_text).text.lines().first())
        assertEquals(app.getString(R.string.unresolved_mms_no_parts), activity.findViewById<TextView>(R.id.parts_text).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.attachments_header).visibility)
    }
}
