/*
 * Drives the new-conversation screen end to end under Robolectric. The screen is opened through
 * intents the manifest routes to it: the inbox menu, shared text or images, smsto links and a
 * plain launch. Rows of its recipient list are bound and tapped by hand. The conversation it
 * starts is opened to check the thread, title, composer draft and what is sent. A shared image is
 * held as a lease under an incoming-share owner; starting a group conversation hands the lease
 * over with a token and owner in the intent.
 */
package com.lannerix.jennamessages.compose

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import app.composer.image.BlobCommitted
import app.composer.image.ComposerImageToken
import app.composer.image.ImageOwnerKeys
import app.composer.image.LeaseNotFound
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseResolved
import app.messaging3.GroupMms
import app.messaging3.Staged
import app.mms4.MmsPart
import app.mms4.PduParser
import app.mms4.SendRequest
import android.telephony.SmsManager
import mms.staging.MmsStagingRoute
import mms.staging.MmsStagingStore
import mms.staging.StagingKind
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.sms.EXTRA_ADDRESS
import app.sms.EXTRA_INITIAL_BODY
import app.sms.EXTRA_INITIAL_IMAGE_LEASE_OWNER
import app.sms.EXTRA_INITIAL_IMAGE_TOKEN
import app.sms.EXTRA_THREAD_ID
import app.sms.EXTRA_TITLE
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.withSims
import com.lannerix.jennamessages.receivers.SmsTestSupport.sentParts
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import com.lannerix.jennamessages.stubs.ContactsProviderStub
import com.lannerix.jennamessages.thread.ConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewConversationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun contacts() {
        ContactsProviderStub.addContact("Alice Example", "+15550001111", null)
        ContactsProviderStub.addContact("Bob Example", "+15550002222", null)
    }

    /** Opens [intent] on the screen the manifest resolves it to, as the platform does. */
    private fun open(intent: Intent): NewConversationActivity {
        // Fails unless the manifest's intent filters route this intent to this screen; only then
        // is the screen built with the intent.
        assertEquals(NewConversationActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(NewConversationActivity::class.java, intent).setup().get()
    }

    /**
     * Up to 1000 rounds of 10 ms, about 10 s. It returns silently when time runs out, so a timeout
     * shows up as the next assertion failing.
     */
    private fun waitFor(until: () -> Boolean) {
        repeat(1000) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            Thread.sleep(10)
        }
    }

    /**
     * The unchecked cast lets rows be created and bound with any item type. The pair returns both
     * the list view and its adapter.
     */
    @Suppress("UNCHECKED_CAST")
    private fun list(activity: NewConversationActivity) =
        activity.findViewById<RecyclerView>(R.id.recipient_list).let { it to it.adapter as ListAdapter<Any, RecyclerView.ViewHolder> }

    /** Binds row [index] and returns its title, tapping it when [tap] is set. */
    private fun row(activity: NewConversationActivity, index: Int, tap: Boolean = true): String {
        val (view, adapter) = list(activity)
        // Creates a fresh holder of view type 0 and binds it by hand, so the click runs the
        // listener the adapter set for that position.
        val holder = adapter.createViewHolder(view, 0)
        adapter.bindViewHolder(holder, index)
        if (tap) holder.itemView.performClick()
        return holder.itemView.findViewById<TextView>(R.id.recipient_title).text.toString()
    }

    /**
     * Chip texts, in their order within the group.
     */
    private fun chips(activity: NewConversationActivity) = activity.findViewById<ChipGroup>(R.id.selection_chips).let { group ->
        (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() }
    }

    /** Waits for the conversation [activity] starts, then opens it as the platform resolves its intent. */
    private fun openedConversation(activity: NewConversationActivity): ConversationActivity {
        // peek leaves the started intent queued, so Screens.next can still open it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return Screens.next(activity) as ConversationActivity
    }

    private fun ConversationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Contacts, the SMS role and one SIM with its carrier's defaults, for a send from the opened conversation. */
    private fun canSend() {
        withSims()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @Test
    fun fromTheInboxContactsAreSearchedChosenAndRemovedAndATypedNumberJoinsTheOpenedGroupThread() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS)
        val main = StartApp.launch().get()
        // The inbox menu item starts the screen; open then checks that the started intent resolves
        // to it.
        main.onOptionsItemSelected(RoboMenuItem(R.id.new_conversation_button))
        val activity = open(shadowOf(main).nextStartedActivity)
        // Two rows means the query for both stubbed contacts has finished.
        waitFor { list(activity).second.itemCount == 2 }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.multiple_selection_button))
        row(activity, 0)
        row(activity, 1)
        assertEquals(listOf("Alice Example", "Bob Example"), chips(activity))
        // Tapping a chosen row again removes its chip.
        row(activity, 1)
        assertEquals(listOf("Alice Example"), chips(activity))
        val input = activity.findViewById<TextInputEditText>(R.id.recipient_input)
        // A lower-case query still matches Bob Example, leaving one row.
        input.setText("bob")
        waitFor { list(activity).second.itemCount == 1 }
        assertEquals("Bob Example", row(activity, 0, tap = false))
        // A typed number becomes a single row titled with the number as typed, which is then
        // tapped to add it.
        input.setText("+1 555 000 3333")
        // Bob's row alone stands until the new filter's result arrives: wait for the typed number.
        waitFor { list(activity).second.itemCount == 1 && row(activity, 0, tap = false) == "+1 555 000 3333" }
        row(activity, 0)
        activity.findViewById<View>(R.id.start_conversation_button).performClick()
        val screen = openedConversation(activity)
        val started = screen.intent
        assertEquals("Alice Example, +1 555 000 3333", started.getStringExtra(EXTRA_TITLE))
        // The expected thread uses the number without spaces, so the typed number must be
        // normalised to +15550003333 before the thread is created.
        val thread = Telephony.Threads.getOrCreateThreadId(app, setOf("+15550001111", "+15550003333"))
        assertEquals(thread, started.getLongExtra(EXTRA_THREAD_ID, -1))
        // The new-conversation screen finishes itself once the conversation is started.
        assertEquals(true, activity.isFinishing)
        // The screen opens on that thread.
        assertEquals(thread, screen.conversation!!.threadId)
        // Waits until the opened screen has loaded the thread as a group draft.
        Screens.idleUntil { screen.currentDraftKey is GroupMms }
        // Once loaded, the title is the thread's recipients: Alice's name and the stored number.
        assertEquals("Alice Example, +15550003333", screen.text(R.id.toolbar_title))
    }

    @Test
    fun textSharedFromAnotherAppOpensTheTappedContactsConversationWithIt() {
        canSend()
        // A text/plain share carries its text in EXTRA_TEXT, which is passed on to the
        // conversation as the initial body.
        val activity = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"))
        waitFor { list(activity).second.itemCount == 2 }
        // Outside multiple selection, one tap opens that contact's conversation at once.
        row(activity, 1)
        val screen = openedConversation(activity)
        assertEquals("+15550002222", screen.intent.getStringExtra(EXTRA_ADDRESS))
        assertEquals("Look at this", screen.intent.getStringExtra(EXTRA_INITIAL_BODY))
        // The composer holds the shared text, as the opened conversation's draft (no notice to reopen it): it is sent.
        assertEquals("Look at this", screen.text(R.id.composer_input))
        val send = screen.findViewById<View>(R.id.send_button)
        Screens.idleUntil { send.isEnabled }
        // No reopen notice appears among the window's texts, so the shared body counts as the
        // draft itself.
        assertEquals(false, app.getString(R.string.status_reopen_conversation_composer) in StartApp.texts(screen.window.decorView))
        send.performClick()
        // Waits until the only sent part is the shared text.
        Screens.idleUntil { sentParts() == listOf("Look at this") }
    }

    @Test
    fun aSharedImageIsImportedAndItsLeaseHandedToTheOpenedGroupConversationWhichSendsIt() {
        canSend()
        val image = Uri.parse("content://media.test/images/1")
        // A minimal JPEG: SOI, a 32x16 baseline frame header, EOI.
        val jpeg = byteArrayOf(-1, -40, -1, -64, 0, 11, 8, 0, 16, 0, 32, 1, 1, 17, 0, -1, -39)
        val activity = open(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image))
        // The stream is registered right after open, before any recipient is tapped.
        shadowOf(activity.contentResolver).registerInputStream(image, ByteArrayInputStream(jpeg))
        waitFor { list(activity).second.itemCount == 2 }
        // Outside multiple selection, this tap tries to open a one-recipient conversation.
        row(activity, 0)
        // One recipient cannot take an image lease: the screen stays, for a group to be chosen.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_shared_image_group_only), ShadowToast.getTextOfLatestToast())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.multiple_selection_button))
        // In multiple selection, both contacts form the group that can take the image.
        row(activity, 0)
        row(activity, 1)
        activity.findViewById<View>(R.id.start_conversation_button).performClick()
        val screen = openedConversation(activity)
        val started = screen.intent
        val token = ComposerImageToken(started.getStringExtra(EXTRA_INITIAL_IMAGE_TOKEN)!!)
        val owner = LeaseOwnerKey(started.getStringExtra(EXTRA_INITIAL_IMAGE_LEASE_OWNER)!!)
        // The lease is found in the new-conversation screen's store under the owner and token the
        // intent carries.
        val held = runBlocking { activity.composerImageLeaseStore.lookupLeaseFor(owner, token) } as LeaseResolved
        // The committed blob is bound to the very thread the intent names.
        assertEquals(started.getLongExtra(EXTRA_THREAD_ID, -1), (held.value as BlobCommitted).store.targetBinding!!.threadId)
        // The group conversation's composer shows the shared image, staged for the send.
        Screens.idleUntil { screen.composerImageLease is BlobCommitted }
        // The composer's staged load uses the same token the intent handed over.
        assertEquals(token, (screen.activeLoadRequest as Staged).descriptor.token)
        assertEquals(32, (screen.composerImageLease as BlobCommitted).descriptor.width)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.image_preview_frame).visibility)

        // A text with it leaves as one MMS carrying the image to both.
        screen.findViewById<TextView>(R.id.composer_input).text = "Look"
        Screens.idleUntil { screen.findViewById<View>(R.id.send_button).isEnabled }
        screen.findViewById<View>(R.id.send_button).performClick()
        // The MMS goes out through the SmsManager for subscription 1, whose shadow records the
        // last send.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        Screens.idleUntil { sent.lastSentMultimediaMessageParams != null }
        // The last path segment of the sent content URI names the staged send-source PDU file,
        // which is read back and parsed as a send request.
        val staged = MmsStagingStore(app).pduFileFor(MmsStagingRoute(StagingKind.SEND_SOURCE, sent.lastSentMultimediaMessageParams.contentUri.lastPathSegment!!))
        val pdu = PduParser(staged.readBytes(), true).parse() as SendRequest
        // Both recipients appear as /TYPE=PLMN addresses in one header of the single PDU, so one
        // MMS went to both.
        assertEquals(setOf("+15550001111/TYPE=PLMN", "+15550002222/TYPE=PLMN"), pdu.headers.getHeaderFields(0x97)!!.map { String(it.textBytes()) }.toSet())
        // The image part's bytes equal the shared JPEG byte for byte.
        assertEquals(jpeg.toList(), (pdu.body.parts as List<*>).map { it as MmsPart }.single { String(it.contentType) == "image/jpeg" }.data.toList())
    }

    @Test
    fun aRefusedImageBlocksOpeningAndBackReleasesItsReservation() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS)
        val image = Uri.parse("content://media.test/images/2")
        // Unlike the JPEG test, no input stream is registered for this URI; the start is refused
        // with the unsupported-image message.
        val activity = open(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image))
        waitFor { list(activity).second.itemCount == 2 }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.multiple_selection_button))
        row(activity, 0)
        row(activity, 1)
        val start = activity.findViewById<View>(R.id.start_conversation_button)
        start.performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_shared_image_unsupported), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A second start shows the same error at once, with no wait, and still starts nothing.
        start.performClick()
        assertEquals(app.getString(R.string.error_shared_image_unsupported), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        val shareOwner = ImageOwnerKeys.incomingShareOwner
        // The refused image still holds a lease under the incoming-share owner while the screen
        // stays open.
        assertTrue(runBlocking { activity.composerImageLeaseStore.lookupLease(shareOwner) } is LeaseResolved)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { activity.isFinishing }
        // After back, that lookup finds no lease: leaving the screen released the reservation.
        assertEquals(LeaseNotFound, runBlocking { activity.composerImageLeaseStore.lookupLease(shareOwner) })
    }

    @Test
    fun anSmstoLinkPrefillsItsRecipientsAndBody() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // The recipients are split at the semicolon, the second percent-encoded with a space. In
        // the body, the + becomes a space in the decoded text the assertions expect.
        val link = Uri.parse("smsto:+15550001111;(555)%20000-2222?body=Hi%20there%2C+%F0%9F%91%8B")
        val activity = open(Intent(Intent.ACTION_SENDTO, link))
        // Without READ_CONTACTS, the screen shows the contacts permission card but still fills
        // chips from the link.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contacts_permission_card).visibility)
        // Chips keep each number exactly as written in the link.
        assertEquals(listOf("+15550001111", "(555) 000-2222"), chips(activity))
        activity.findViewById<View>(R.id.start_conversation_button).performClick()
        val screen = openedConversation(activity)
        assertEquals("Hi there, \uD83D\uDC4B", screen.intent.getStringExtra(EXTRA_INITIAL_BODY))
        // The conversation opens on both recipients' thread with the body in the composer.
        assertEquals(screen.intent.getLongExtra(EXTRA_THREAD_ID, -1), screen.conversation!!.threadId)
        assertEquals("Hi there, \uD83D\uDC4B", screen.text(R.id.composer_input))
        Screens.idleUntil { screen.currentDraftKey is GroupMms }
        // Once the thread is loaded, the title shows the stored form of the second number rather
        // than the chip text.
        assertEquals("+15550001111, 5550002222", screen.text(R.id.toolbar_title))
    }

    @Test
    fun withoutSmsAccessTheThreadIsNotCreatedAndAnErrorShows() {
        // READ_SMS is not granted, so creating the thread fails.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = open(Intent(app, NewConversationActivity::class.java))
        waitFor { list(activity).second.itemCount == 2 }
        row(activity, 0)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_thread_creation_failed), ShadowToast.getTextOfLatestToast())
        // Nothing is started on failure; the screen stays open until back is pressed.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Back cancels the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { activity.isFinishing }
        assertEquals(true, activity.isFinishing)
    }
}
