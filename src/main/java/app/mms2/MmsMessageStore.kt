package app.mms2

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Written by the SMS issue for markConversationRead (the MMS half of marking a thread read); the
// MMS issue owns the MMS store and its results.

/** Result of an MMS store operation: SyncSuccess or FailureResult2. */
interface SyncResult

data class SyncSuccess<out T>(val value: T) : SyncResult

/** Why an MMS store operation failed. */
interface FailureResult

/** The app's MMS messages in the platform's Telephony MMS provider. */
class MmsMessageStore(val context: Context) {
    /** Runs block on the IO dispatcher; an exception becomes an UnexpectedOperationFailure. */
    suspend fun runOperation(operation: String, block: () -> SyncResult): SyncResult =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                FailureResult2(UnexpectedOperationFailure(operation, e))
            }
        }

    /** Marks the thread's received MMS read and seen; the count of changed rows is returned. */
    fun markThreadRead(threadId: Long): SyncResult {
        val values = ContentValues().apply {
            put(Telephony.Mms.READ, 1)
            put(Telephony.Mms.SEEN, 1)
        }
        val updated = context.contentResolver.update(
            Telephony.Mms.CONTENT_URI,
            values,
            "thread_id = ? AND msg_box = ? AND (read IS NULL OR read != 1 OR seen IS NULL OR seen != 1)",
            arrayOf(threadId.toString(), Telephony.Mms.MESSAGE_BOX_INBOX.toString()),
        )
        return SyncSuccess(updated)
    }
}

/** The failure for an argument refused before the provider is asked. */
fun invalidArgument(field: String, detail: String): SyncResult = FailureResult2(MmsInvalidInput(field, detail))
