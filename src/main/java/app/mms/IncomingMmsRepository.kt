package app.mms

import android.content.Context
import android.provider.Telephony
import app.mms.data.FailureReason
import app.mms.data.Failed
import app.mms.data.Idle
import app.mms.data.RetrievalState
import com.lannerix.jennamessages.mms.incoming.Background
import com.lannerix.jennamessages.mms.incoming.Expiration
import com.lannerix.jennamessages.mms.incoming.Foreground
import com.lannerix.jennamessages.mms.incoming.IncomingMmsUiState
import com.lannerix.jennamessages.mms.incoming.IncomingMmsUiStateResult
import com.lannerix.jennamessages.mms.incoming.Pinned
import com.lannerix.jennamessages.mms.incoming.Shared
import com.lannerix.jennamessages.mms.incoming.Timed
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
class IncomingMmsRepository(private val context: Context) {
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
        // A downloaded message the workflow has no record of (on the phone before the app, or its
        // record pruned) has no download state to show; a notification without one is Missing.
        val downloaded = retrievedIds(messageIds - states.keys)
        Success(
            messageIds.associateWith { id ->
                when (val state = states[id]) {
                    null -> if (id in downloaded) Found(null) else Missing
                    // Retries ran out: the download failed until someone retries it by hand.
                    IncomingMmsState.AWAITING_MANUAL_RETRY -> Found(MmsWorkflowFailed(failures[id]))
                    // Done: nothing left for the timeline to say.
                    IncomingMmsState.COMPLETE -> Found(null)
                    else -> Pending(state)
                }
            },
        )
    }

    /** Those of [ids] that are downloaded messages (m_type retrieve-conf, 132) in the provider. */
    private fun retrievedIds(ids: Set<Long>): Set<Long> = if (ids.isEmpty()) emptySet() else context.contentResolver.query(
        Telephony.Mms.CONTENT_URI,
        arrayOf(Telephony.Mms._ID),
        "${Telephony.Mms.MESSAGE_TYPE} = ? AND ${Telephony.Mms._ID} IN (${ids.joinToString(",") { "?" }})",
        arrayOf("132") + ids.map(Long::toString),
        null,
    )?.use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getLong(0)) } }.orEmpty()

    /**
     * What the engine is doing with one message (its placeholder or its retrieved row) and how its
     * download went; a record that cannot be read makes the answer invalid, as in [loadStatuses].
     */
    suspend fun loadStatus(messageId: Long): IncomingMmsUiStateResult = withContext(Dispatchers.IO) {
        try {
            for ((key, value) in prefs.all) {
                if (!key.startsWith("record_")) continue
                val operation = (value as? String)?.let(DispositionState::parseOperationRecord)
                    ?: return@withContext IncomingMmsUiStateResult.InvalidResult("unreadable record ${key.removePrefix("record_").take(8)}")
                if (operation.placeholderMessageId != messageId && operation.retrievedMessageId != messageId) continue
                return@withContext IncomingMmsUiStateResult.Success(uiStateOf(operation), retrievalOf(operation.failure))
            }
            IncomingMmsUiStateResult.Success(null, Idle)
        } catch (e: RuntimeException) {
            IncomingMmsUiStateResult.Failure
        }
    }

    private fun uiStateOf(operation: MmsOperation): IncomingMmsUiState? = when (operation.state) {
        IncomingMmsState.PREPARED -> Background
        IncomingMmsState.CALLBACK_REGISTERED,
        IncomingMmsState.DOWNLOAD_DISPATCHING,
        IncomingMmsState.DOWNLOAD_DISPATCHED,
        IncomingMmsState.RETRIEVE_PROCESSING,
        -> Foreground
        IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE -> Timed(operation.expiryMillis ?: 0L)
        IncomingMmsState.AWAITING_MANUAL_RETRY ->
            if (operation.failure == LocalFailure(LocalFailureKind.EXPIRED)) {
                Expiration((DispositionState.lookupProviderRow(context, operation) ?: 0L) * 1000L)
            } else {
                Pinned
            }
        IncomingMmsState.PROTOCOL_RESPONSE_PENDING,
        IncomingMmsState.PROTOCOL_RESPONSE_PREPARED,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING,
        IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
        IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
        -> Shared
        IncomingMmsState.COMPLETE -> null
    }

    private fun retrievalOf(failure: DownloadFailure?): RetrievalState = when (failure) {
        null -> Idle
        LocalFailure(LocalFailureKind.EXPIRED) -> Failed(FailureReason.Archived)
        LocalFailure(LocalFailureKind.DISPATCH_FAILED) -> Failed(FailureReason.Group)
        LocalFailure(LocalFailureKind.MALFORMED_RETRIEVE_CONF) -> Failed(FailureReason.Broadcast)
        is PlatformFailure2 -> Failed(FailureReason.Direct)
        else -> Failed(null)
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
