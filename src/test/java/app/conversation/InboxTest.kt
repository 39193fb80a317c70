/*
 * Drives the inbox screen under Robolectric through the launcher start. Tests insert SMS and MMS
 * rows into the provider and categories into the AI database's received-messages table. They then
 * read the rows back from the conversation list adapter. They cover ordering and titles, contact
 * renames, category chips, snippet prefixes and icons, the on-disk conversation list cache, and
 * refreshing one thread. Loads run on the main looper and IO, so the helpers poll by idling and
 * sleeping.
 */
package app.conversation

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.sms.EXTRA_THREAD_ID
import com.google.android.material.chip.Chip
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.ai.AiDatabase
import com.lannerix.jennamessages.start.StartApp
import com.lannerix.jennamessages.stubs.ContactsProviderStub
import org.junit.Assert.assertEquals
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.TestJennaMessagesApplication
import com.lannerix.jennamessages.settings.Screens
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds, the unit of the message ages below.
     */
    private val hour = 3_600_000L

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        // The database instance outlives a test's application: no category of an earlier test stays.
        AiDatabase.getInstance(app).openHelper.writableDatabase.execSQL("DELETE FROM ai_received_messages")
    }

    /**
     * Inserts into the given box and reads back the thread id the provider assigned, so tests can
     * match rows and categories by thread.
     */
    private fun sms(address: String, body: String, ageMillis: Long, box: String = "inbox"): Long {
        val values = ContentValues()
        values.put("address", address)
        values.put("body", body)
        values.put("date", System.currentTimeMillis() - ageMillis)
        val uri = app.contentResolver.insert(Uri.parse("content://sms/$box"), values)!!
        app.contentResolver.query(uri, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); return it.getLong(0) }
    }

    private fun category(threadId: Long, category: String) {
        // Writes a bare received-message row with only the thread id, time and category set; the
        // other columns get empty or zero values.
        AiDatabase.getInstance(app).openHelper.writableDatabase.execSQL(
            "INSERT INTO ai_received_messages (threadId, address, body, timestampMillis, category, surface," +
                " importance, actionRequired) VALUES (?, '', '', ?, ?, 0, 0, 0)",
            arrayOf<Any>(threadId, System.currentTimeMillis(), category),
        )
    }

    private fun adapter(activity: FragmentActivity) =
        activity.findViewById<RecyclerView>(R.id.conversation_list).adapter as ConversationListAdapter

    /** Lets the load (main thread and IO) run until the list holds [count] rows. */
    private fun rows(activity: FragmentActivity, count: Int): List<ConversationRowModel> {
        // At most 200 rounds of about 10 ms; on timeout the current list is returned, so the
        // caller's assertion shows what was there.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            val list = adapter(activity).currentList
            if (list.size == count) return list
            Thread.sleep(10)
        }
        return adapter(activity).currentList
    }

    @Test
    fun startShowsTheThreadsNewestFirstAndARowOpensItsConversation() {
        ContactsProviderStub.addContact("Alice Example", "+1 555 000 1111", null)
        // The snippet must collapse this body's line break and double space; the second thread is
        // thirty days older.
        sms("+15550001111", "See you\n at  noon", hour)
        sms("+15550002222", "Older", 30 * 24 * hour)
        val activity = StartApp.launch().get() as FragmentActivity
        val rows = rows(activity, 2)
        // The contact's number is stored formatted, yet its thread shows the name; the stranger's
        // row shows the raw address.
        assertEquals(listOf("Alice Example", "+15550002222"), rows.map { it.title })
        assertEquals("See you at noon", rows[0].snippet)

        val list = activity.findViewById<RecyclerView>(R.id.conversation_list)
        // Creating and binding a holder directly gives a row view to click without waiting for the
        // list's layout.
        val holder = adapter(activity).createViewHolder(list, 0)
        adapter(activity).bindViewHolder(holder, 0)
        holder.itemView.performClick()
        // The click must start ConversationActivity with the first row's thread id as its extra.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.lannerix.jennamessages.thread.ConversationActivity", started.component!!.className)
        assertEquals(rows[0].threadId, started.getLongExtra(EXTRA_THREAD_ID, -1))
    }

    /** The app as it starts once contacts may be read, so its contacts cache starts with it. */
    class ContactsAllowedApp : TestJennaMessagesApplication() {
        override fun onCreate() {
            // Permissions are granted before the base onCreate, so whatever it starts finds
            // contacts readable.
            shadowOf(this).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
            super.onCreate()
        }
    }

    @Test
    @Config(application = ContactsAllowedApp::class)
    fun aContactRenamedWhileTheInboxShowsReachesItsRow() {
        val alice = ContactsProviderStub.addContact("Alice Example", "+15550001111", null)
        sms("+15550001111", "Hi", hour)
        val activity = StartApp.launch().get() as FragmentActivity
        assertEquals("Alice Example", rows(activity, 1).single().title)
        ContactsProviderStub.renameContact(alice, "Alice Renamed")
        // Nothing reloads the inbox here; the renamed title must reach the row on its own.
        Screens.idleUntil { adapter(activity).currentList.single().title == "Alice Renamed" }
    }

    @Test
    fun chipsFilterByTheThreadsCategoryAndTheListFollowsTheProvider() {
        val bank = sms("+15550003333", "Your balance", hour)
        val shop = sms("+15550004444", "Order shipped", 2 * hour)
        val hello = sms("+15550005555", "Hello", 3 * hour)
        category(bank, "banking")
        category(shop, "promotional")
        // Marks the shop thread read, so of the three only bank and hello stay unread.
        app.contentResolver.update(Uri.parse("content://sms"), ContentValues().apply { put("read", 1) }, "thread_id = ?", arrayOf("$shop"))
        val activity = StartApp.launch().get() as FragmentActivity
        rows(activity, 3)
        activity.findViewById<Chip>(R.id.chip_banking).performClick()
        // Banking narrows the list to the one banking thread; Others then shows two rows.
        assertEquals(listOf(bank), rows(activity, 1).map { it.threadId })
        activity.findViewById<Chip>(R.id.chip_others).performClick()
        assertEquals(2, rows(activity, 2).size)
        // Unread goes by the threads' read state, whatever their category.
        activity.findViewById<Chip>(R.id.chip_unread).performClick()
        Screens.idleUntil { adapter(activity).currentList.map { it.threadId } == listOf(bank, hello) }

        activity.findViewById<Chip>(R.id.chip_all).performClick()
        // With All selected, an SMS inserted while the screen shows must come first without
        // another launch.
        sms("+15550006666", "New one", 0)
        assertEquals("+15550006666", rows(activity, 4).first().title)
    }

    @Test
    fun snippetsTellDraftsFailuresAndBlankMmsAndOnlyStrangersGetACategoryIcon() {
        val alice = ContactsProviderStub.addContact("Alice Example", "+15550001111", "file:///photos/alice.png")
        sms("+15550001111", "Draft text", hour, box = "draft")
        sms("+15550001111", "Earlier", 2 * hour)
        sms("+15550002222", "Did not go", 3 * hour, box = "failed")
        val mmsThread = sms("+15550003333", "Before the picture", 5 * hour)
        val mms = ContentValues()
        mms.put("thread_id", mmsThread)
        // MMS dates are in seconds, unlike the SMS dates in milliseconds; at four hours this MMS
        // is newer than the thread's SMS, so its missing text sets the snippet.
        mms.put("date", (System.currentTimeMillis() - 4 * hour) / 1000)
        app.contentResolver.insert(Uri.parse("content://mms/inbox"), mms)
        val rows = rows(StartApp.launch().get() as FragmentActivity, 3)

        // Newest first: Alice's draft, then the failed send, then the MMS thread.
        assertEquals(listOf("Draft: Draft text", "Not sent: Did not go", "No text"), rows.map { it.snippet })
        assertEquals("file:///photos/alice.png", rows[0].photoUri)
        assertEquals("contact-id:$alice", rows[0].avatarSeed)
        // Alice, a contact, gets no category icon; the stranger gets the default one with no
        // category stored.
        assertEquals(null, rows[0].categoryIconRes)
        assertEquals(R.drawable.ic_category_default, rows[1].categoryIconRes)
    }

    @Test
    fun theAppsCacheFollowsTheProviderFeedsTheInboxAndIsReadBackAtTheNextStart() {
        sms("+15550003333", "Cached hello", hour)
        val stored = File(app.noBackupFilesDir, "conversation_list_cache")
        // Waits up to 300 rounds for the running app to write its cache file from the provider.
        repeat(300) { if (!stored.exists()) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        // The provider can no longer be read: the inbox keeps what the app's cache holds.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        val activity = StartApp.launch().get() as FragmentActivity
        assertEquals(listOf("Cached hello"), rows(activity, 1).map { it.snippet })
        val restarted = ConversationListCache()
        // A fresh cache filled by runReconcile shows the stored file is read back at a later
        // start.
        runBlocking { ConversationListCache2(app as JennaMessagesApplication, restarted).runReconcile() }
        assertEquals("Cached hello", restarted.current()!!.single().snippet)
    }

    @Test
    fun refreshingOneThreadReloadsItsRowAndKeepsItsCategory() {
        val threadId = sms("+15550005555", "Fresh", hour)
        val stored = File(app.noBackupFilesDir, "conversation_list_cache")
        repeat(300) { if (!stored.exists()) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        val manager = (app as JennaMessagesApplication).conversationListCacheManager
        // The loads that the start and the new SMS asked for are through, so none replaces the list set here.
        repeat(300) { if (manager.cache.current()?.map { it.snippet } != listOf("Fresh")) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        ShadowLooper.idleMainLooper()
        // Waiting for reconcileUntilIdle and then taking and releasing the mutex means no
        // reconcile is still running when the list is replaced.
        runBlocking { manager.reconcileUntilIdle(); manager.mutex.withLock {} }
        // Snippet and category are overwritten in memory so the refresh can be told apart: the
        // snippet must come back from the provider, the category must stay.
        manager.cache.setConversations(manager.cache.current()!!.map { it.copy(snippet = "Old", category = "otp") })
        runBlocking { manager.refreshConversation(threadId) }
        assertEquals(listOf("Fresh" to "otp"), manager.cache.current()!!.map { it.snippet to it.category })
    }
}
