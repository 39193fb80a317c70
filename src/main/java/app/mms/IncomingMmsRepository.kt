package app.mms

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import workflow.MmsWorkflowFailed

/**
 * The incoming MMS workflow's view of downloadable messages, read from its journal (the
 * "incoming_mms_operations" records the incoming engine keeps, one per operation, each naming the
 * placeholder message it downloads into). PruneReport asks it for the states it shows in a thread.
 */
class IncomingMmsRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("incoming_mms_operations", Context.MODE_PRIVATE)

    /** One entry per id; a record that cannot be read rejects the whole batch. */
    suspend fun loadStatuses(messageIds: Set<Long>): BatchResult = withContext(Dispatchers.IO) {
        val states = HashMap<Long, IncomingMmsState>()
        val failures = HashMap<Long, Int?>()
        for ((key, value) in prefs.all) {
            if (!key.startsWith("record_")) continue
            try {
                val record = JSONObject(value as? String ?: return@withContext Rejected)
                val messageId = record.getLong("placeholder")
                if (messageId !in messageIds) continue
                states[messageId] = IncomingMmsState.valueOf(record.getString("state"))
                failures[messageId] = record.optJSONObject("failure")?.takeIf { it.has("raw") }?.getInt("raw")
            } catch (e: JSONException) {
                return@withContext Rejected
            } catch (e: IllegalArgumentException) {
                return@withContext Rejected
            }
        }
        Success(
            messageIds.associateWith { id ->
                when (val state = states[id]) {
                    null -> Missing
                    // Retries ran out: the download failed until someone retries it by hand.
                    IncomingMmsState.AWAITING_MANUAL_RETRY -> Found(MmsWorkflowFailed(failures[id]))
                    // Done: nothing left for the timeline to say.
                    IncomingMmsState.COMPLETE -> Found(null)
                    else -> Pending(state)
                }
            },
        )
    }

    sealed interface BatchResult

    /** Each requested id's entry. */
    data class Success(val statesByMessageId: Map<Long, Entry>) : BatchResult

    /** The journal could not be read. */
    data object Rejected : BatchResult

    sealed interface Entry

    /** The workflow finished with this message; [status] is null when there is nothing to show. */
    data class Found(val status: MessageStatus?) : Entry

    /** The workflow has no record of the message. */
    data object Missing : Entry

    /** The workflow is still working on the message. */
    data class Pending(val state: IncomingMmsState) : Entry
}

/** What the incoming workflow says of a message in its timeline row. */
interface MessageStatus
