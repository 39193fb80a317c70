/*
 * Checks how contacts without a photo get a drawn fallback avatar, under Robolectric with native
 * graphics. The first test seeds a contact and an inbox SMS and draws both styles through the
 * app's avatar repository. It then drives the inbox and the appearance settings and expects the
 * shown bitmap to follow the picked style. The other tests bind a photo view twice, and read back
 * an unknown stored style.
 */
package app.avatars

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.conversation.ConversationViewHolder
import app.util.CharUtils
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import com.lannerix.jennamessages.stubs.ContactsProviderStub
import com.lannerix.jennamessages.ui.ContactPhotoView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FallbackAvatarTest {
    private val app = RuntimeEnvironment.getApplication() as JennaMessagesApplication
    /**
     * The preferences file that the style resolver reads; the last test writes an unknown style
     * value into it.
     */
    private val prefs = app.getSharedPreferences("appearance", 0)

    /** The avatar that the inbox's first row on screen shows. */
    private fun shownAvatar(activity: FragmentActivity): Bitmap? {
        val list = activity.findViewById<RecyclerView>(R.id.conversation_list)
        // Null while row 0 has no bound holder, so the idleUntil loops keep polling instead of
        // failing.
        val holder = list.findViewHolderForAdapterPosition(0) as ConversationViewHolder?
        return (holder?.binding?.photo?.drawable as? BitmapDrawable)?.bitmap
    }

    @Test
    fun aContactWithoutPhotoGetsTheFallbackAvatarAndAStylePickedInTheSettingsRedrawsItOnReturn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        val bob = ContactsProviderStub.addContact("Bob Example", "+15550007777", null)
        val values = ContentValues()
        values.put("address", "+15550007777")
        values.put("body", "Hi")
        values.put("date", System.currentTimeMillis())
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)
        val repository = app.contactAvatarRepository
        val rings = runBlocking { repository.generateFallbackAvatar("contact-id:$bob", AvatarStyle.RINGS) }
        val identicon = runBlocking { repository.generateFallbackAvatar("contact-id:$bob", AvatarStyle.IDENTICON) }
        // Both styles are drawn for the same seed up front; if they matched, the later checks
        // could not tell which style the row shows.
        assertFalse(rings.sameAs(identicon))

        val inbox = StartApp.launch()
        // With no style picked yet the row must show the identicon; the inbox is then stopped so
        // the settings screen runs in front of it.
        Screens.idleUntil { shownAvatar(inbox.get() as FragmentActivity)?.sameAs(identicon) == true }
        inbox.pause().stop()
        val appearance = Screens.settings(R.id.btn_appearance)
        appearance.findViewById<View>(R.id.mode_row).performClick()
        // The picker dialog lists the styles in enum order, so RINGS's index is its item position.
        val index = AvatarStyle.entries.indexOf(AvatarStyle.RINGS)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        // Restarting and resuming the inbox is where the newly stored style must be picked up and
        // the row redrawn.
        inbox.restart().resume()
        Screens.idleUntil { shownAvatar(inbox.get() as FragmentActivity)?.sameAs(rings) == true }
    }

    @Test
    fun anAvatarDrawnForAnEarlierBindIsDropped() {
        val repository = app.contactAvatarRepository
        val second = runBlocking { repository.generateFallbackAvatar("second", AvatarStyle.IDENTICON) }
        val view = ContactPhotoView(app)
        // The first seed's avatar is still being drawn when the second, already drawn, is shown.
        view.bind(null, "first")
        view.bind(null, "second")
        // Fifty rounds of main-looper idling with 10 ms pauses give both background draws time to
        // finish and post.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue((view.drawable as BitmapDrawable).bitmap.sameAs(second))
    }

    @Test
    fun anUnknownStoredStyleReadsAsTheFirst() {
        prefs.edit().putString("fallback_avatar_style", "gone").commit()
        assertEquals(AvatarStyle.IDENTICON, CharUtils.resolveFallbackStyle(app))
    }
}
