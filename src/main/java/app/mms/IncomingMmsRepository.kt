package app.mms

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import workflow.MmsWorkflowFailed

/**
 * The incoming MMS workflow's view of downloadable messages, read from its journal: the
 * "incoming_mms_operations" records the incoming engine (DispositionState) keeps, one per
 * operation, each naming its placeholder message and, once downloaded, the retrieved one.
 * PruneReport asks it for the states it shows in a thread.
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
                // An operation names its placeholder row and, once downloaded, the retrieved row.
                val ids = listOfNotNull(record.getLong("placeholder"), if (record.has("retrieved")) record.getLong("retrieved") else null)
                val state = IncomingMmsState.valueOf(record.getString("state"))
                val failure = record.optJSONObject("failure")?.takeIf { it.has("raw") }?.getInt("raw")
                for (messageId in ids.filter { it in messageIds }) {
                    states[messageId] = state
                    failures[messageId] = failure
                }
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
