/*
 * Exercises SmsDraftRepository on one thread. A second save replaces the first, so the provider
 * holds one draft row. The thread's message list leaves drafts out. deleteDraft compares the draft
 * it is given with the stored one and reports DraftChanged, DraftDeleted or DraftAlreadyGone.
 */
package app.sms

import android.content.ContentValues
import android.provider.Telephony
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsDraftRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val drafts = SmsDraftRepository(app)
    private val threadId = Telephony.Threads.getOrCreateThreadId(app, "+15550100")

    /**
     * Casts to ValueHolder, so any other SmsResult fails the test with a cast error.
     */
    private fun <T> value(result: SmsResult<T>): T = (result as ValueHolder<T>).value

    @Test
    fun aThreadKeepsOneDraftThatItsTimelineLeavesOut() = runBlocking {
        value(drafts.saveDraft(threadId, "+15550100", "first"))
        val saved = value(drafts.saveDraft(threadId, "+15550100", "second"))
        assertEquals(saved, value(drafts.loadDraft(threadId)))
        // Type 3 is the provider's draft message type, so this counts every stored draft.
        val rows = app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, "type = 3", null, null)!!.use { it.count }
        assertEquals(1, rows)
        assertEquals(emptyList<Any>(), value(SmsMessageStore(app).queryThread(threadId)))
        // Clearing the draft leaves the thread without one.
        assertEquals(1, value(drafts.runOperation("delete draft") { drafts.deleteStoredDraft(threadId) }))
        assertEquals(null, value(drafts.loadDraft(threadId)))
    }

    @Test
    fun anExactDeleteKeepsADraftEditedSinceItWasRead() = runBlocking {
        val read = value(drafts.saveDraft(threadId, "+15550100", "hello"))
        val edited = ContentValues().apply { put("body", "hello again") }
        // Changes the stored body directly through the provider, so it no longer matches the draft
        // that was read.
        app.contentResolver.update(Telephony.Sms.CONTENT_URI, edited, "_id = ?", arrayOf(read.id.toString()))
        assertEquals(DraftChanged, value(drafts.deleteDraft(read)))
        val current = value(drafts.loadDraft(threadId))!!
        assertEquals(DraftDeleted, value(drafts.deleteDraft(current)))
        assertEquals(DraftAlreadyGone, value(drafts.deleteDraft(current)))
    }
}
