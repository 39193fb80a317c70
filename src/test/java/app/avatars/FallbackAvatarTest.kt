package app.avatars

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.conversation.ConversationListAdapter
import app.util.CharUtils
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.R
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FallbackAvatarTest {
    private val app = RuntimeEnvironment.getApplication() as JennaMessagesApplication
    private val prefs = app.getSharedPreferences("appearance", 0)

    /** The avatar that the inbox row of a contact without a photo shows once it is drawn. */
    private fun rowAvatar(activity: FragmentActivity): Bitmap {
        val list = activity.findViewById<RecyclerView>(R.id.conversation_list)
        val adapter = list.adapter as ConversationListAdapter
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (adapter.currentList.isNotEmpty()) {
                val holder = adapter.createViewHolder(list, 0)
                adapter.bindViewHolder(holder, 0)
                val photo = holder.binding.photo
                repeat(200) {
                    ShadowLooper.idleMainLooper()
                    (photo.drawable as? BitmapDrawable)?.let { return it.bitmap }
                    Thread.sleep(10)
                }
            }
            Thread.sleep(10)
        }
        throw AssertionError("no avatar drawn")
    }

    @Test
    fun aContactWithoutPhotoGetsTheFallbackAvatarOfTheChosenStyle() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        val bob = ContactsProviderStub.addContact("Bob Example", "+15550007777", null)
        val values = ContentValues()
        values.put("address", "+15550007777")
        values.put("body", "Hi")
        values.put("date", System.currentTimeMillis())
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)
        prefs.edit().putString("fallback_avatar_style", "rings").commit()

        val shown = rowAvatar(StartApp.launch().get() as FragmentActivity)
        val repository = app.contactAvatarRepository
        val rings = runBlocking { repository.generateFallbackAvatar("contact-id:$bob", AvatarStyle.RINGS) }
        val identicon = runBlocking { repository.generateFallbackAvatar("contact-id:$bob", AvatarStyle.IDENTICON) }
        assertTrue(shown.sameAs(rings))
        assertFalse(shown.sameAs(identicon))
    }

    @Test
    fun anAvatarDrawnForAnEarlierBindIsDropped() {
        val repository = app.contactAvatarRepository
        val second = runBlocking { repository.generateFallbackAvatar("second", AvatarStyle.IDENTICON) }
        val view = ContactPhotoView(app)
        // The first seed's avatar is still being drawn when the second, already drawn, is shown.
        view.bind(null, "first")
        view.bind(null, "second")
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue((view.drawable as BitmapDrawable).bitmap.sameAs(second))
    }

    @Test
    fun anUnknownStoredStyleReadsAsTheFirst() {
        prefs.edit().putString("fallback_avatar_style", "gone").commit()
        assertEquals(AvatarStyle.IDENTICON, CharUtils.resolveFallbackStyle(app))
    }
}
