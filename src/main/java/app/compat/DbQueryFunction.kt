/*
 * Runs one of several behaviours chosen by an integer kind, and each behaviour uses the same long
 * argument: storing that long in a preference store, three reads of the received-messages table,
 * two boolean tests on message-like objects, and a read of the work-spec table. The only entry
 * point is invoke. It casts the untyped input to whatever type the chosen kind expects, so a
 * caller must pair each kind with the matching input and cast the untyped result back. Every table
 * read follows the same path: prepare a statement, bind the long, resolve column positions by
 * name, step through the rows building one entity per row, then close the statement in a finally
 * block. Instances hold only their two immutable fields and share no other state, so one instance
 * can be reused for repeated calls of the same kind.
 */
package app.compat

import app.ai.store.AiReceivedMessageEntity
import app.messaging3.EventKind
import app.messaging3.Message
import app.mms2.HeaderValue
import app.notification.helpers.MessageUtils
import dbutil.getColumnIndexOrThrow
import functions.EntryMapper
import network.NetworkRequest
import prefstore.ReconcileStore
import sqlite.SqliteConnection
import work.BackoffPolicy
import work.Constraints
import work.Data
import work.OutOfQuotaPolicy
import work.ServiceRequest
import work.State
import workdb.WorkTypeConverters
import workmodel.ServiceSpec

/**
 * One function object for several queries and predicates, chosen by [queryKind];
 * [key] is the single long argument each kind works with.
 */
class DbQueryFunction(
    @JvmField val queryKind: Int,
    @JvmField val key: Long,
) : EntryMapper {

    /**
     * The result type depends on the kind. Kind 0 gives null; kinds 1 and 3 give an ArrayList of
     * AiReceivedMessageEntity; kind 2 gives one entity or null; kinds 4 and 5 give a Boolean.
     * Every other value, negative ones included, falls through to the work-spec query and gives an
     * ArrayList of ServiceSpec. Each branch casts input with a plain as, so a null input or one of
     * the wrong type throws at the cast before any work is done.
     */
    override fun invoke(input: Any?): Any? = when (queryKind) {
        0 -> {
            // A failed cast throws here, so nothing is written when the input is not a
            // ReconcileStore.
            val store = input as ReconcileStore
            val value: Long = key
            // Writes key under ReconcileJob.storedValueKey. For example, an instance built with
            // key 1700 stores 1700 under that key each time it is invoked.
            store
                .put(ReconcileJob.storedValueKey, value)
            // The null gives the when branch a value; a kind-0 caller gets nothing back to use.
            null
        }

        // Kind 1 reads surfaced messages at or after a cutoff time, ranked by importance.
        1 -> {
            val connection = input as SqliteConnection
            // Keeps only rows with surface equal to 1 and timestampMillis at or after the first
            // bound value. It sorts them highest importance first and caps the count with the
            // second bound value. Rows with equal importance have no tie-break in ORDER BY, so
            // SQLite decides their relative order.
            val statement =
                connection
                    .prepare(
                        """
        SELECT * FROM ai_received_messages
        WHERE surface = 1 AND timestampMillis >= ?
        ORDER BY importance DESC
        LIMIT ?
        """.trimIndent()
                    )
            // The list is filled in step order, so it keeps the importance ranking from the query.
            // It stays empty when no row qualifies.
            val result = ArrayList<AiReceivedMessageEntity>()
            // All statement work sits inside try, so the finally below closes the statement even
            // when binding, column lookup or a row read throws. The exception still reaches the
            // caller, and no partial list is returned.
            try {
                // Parameter positions start at 1. The first placeholder is the cutoff, so here key
                // is read as a time in milliseconds; for example, key 0 admits every surfaced row
                // with a non-negative timestamp.
                statement.bindLong(1, key)
                // The limit is the fixed value 20 and does not come from key, so at most 20
                // entities come back whatever the cutoff.
                statement.bindLong(2, 20.toLong())
                // Column positions are resolved by name once, before stepping, and each row then
                // reads by index. Because the query uses SELECT *, these lookups depend on the
                // table having columns with exactly these names.
                val _columnIndexOfId =
                    statement
                        .getColumnIndexOrThrow("id")
                val _columnIndexOfThreadId =
                    statement
                        .getColumnIndexOrThrow("threadId")
                val _columnIndexOfAddress =
                    statement
                        .getColumnIndexOrThrow("address")
                val _columnIndexOfBody =
                    statement
                        .getColumnIndexOrThrow("body")
                val _columnIndexOfTimestampMillis =
                    statement
                        .getColumnIndexOrThrow("timestampMillis")
                val _columnIndexOfSentToBackendAtMillis =
                    statement
                        .getColumnIndexOrThrow("sentToBackendAtMillis")
                val _columnIndexOfCategory =
                    statement
                        .getColumnIndexOrThrow("category")
                val _columnIndexOfEvent =
                    statement
                        .getColumnIndexOrThrow("event")
                val _columnIndexOfSurface =
                    statement
                        .getColumnIndexOrThrow("surface")
                val _columnIndexOfTitle =
                    statement
                        .getColumnIndexOrThrow("title")
                val _columnIndexOfStatement =
                    statement
                        .getColumnIndexOrThrow("statement")
                val _columnIndexOfImportance =
                    statement
                        .getColumnIndexOrThrow("importance")
                val _columnIndexOfActionRequired =
                    statement
                        .getColumnIndexOrThrow("actionRequired")
                val _columnIndexOfEntitiesJson =
                    statement
                        .getColumnIndexOrThrow("entitiesJson")
                // Each call to step moves to the next row and returns false when the rows run out,
                // which ends the loop. Each pass builds one entity from the current row.
                while (statement.step()) {
                    val _tmpId: Long
                    _tmpId = statement.getLong(_columnIndexOfId)
                    val _tmpThreadId: Long
                    _tmpThreadId = statement.getLong(_columnIndexOfThreadId)
                    val _tmpAddress: String
                    _tmpAddress = statement.getText(_columnIndexOfAddress)
                    val _tmpBody: String
                    _tmpBody = statement.getText(_columnIndexOfBody)
                    val _tmpTimestampMillis: Long
                    _tmpTimestampMillis = statement.getLong(_columnIndexOfTimestampMillis)
                    // Nullable columns are checked with isNull first, so a SQL NULL becomes a
                    // Kotlin null instead of whatever getLong or getText would give for it.
                    val _tmpSentToBackendAtMillis: Long?
                    if (statement.isNull(_columnIndexOfSentToBackendAtMillis)) {
                        _tmpSentToBackendAtMillis = null
                    } else {
                        _tmpSentToBackendAtMillis = statement.getLong(_columnIndexOfSentToBackendAtMillis)
                    }
                    val _tmpCategory: String?
                    if (statement.isNull(_columnIndexOfCategory)) {
                        _tmpCategory = null
                    } else {
                        _tmpCategory = statement.getText(_columnIndexOfCategory)
                    }
                    val _tmpEvent: String?
                    if (statement.isNull(_columnIndexOfEvent)) {
                        _tmpEvent = null
                    } else {
                        _tmpEvent = statement.getText(_columnIndexOfEvent)
                    }
                    // surface is stored as an integer and becomes a Boolean, where any nonzero
                    // value is true. The WHERE clause already requires surface = 1, so every
                    // entity from this kind has surface set to true.
                    val _tmpSurface: Boolean
                    val _tmp: Int
                    // toInt keeps only the low 32 bits of the long, so a stored 4294967296 becomes
                    // 0 and would read as false. The values 0 and 1 come through unchanged.
                    _tmp = statement.getLong(_columnIndexOfSurface).toInt()
                    _tmpSurface = _tmp != 0
                    val _tmpTitle: String?
                    if (statement.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = statement.getText(_columnIndexOfTitle)
                    }
                    val _tmpStatement: String?
                    if (statement.isNull(_columnIndexOfStatement)) {
                        _tmpStatement = null
                    } else {
                        _tmpStatement = statement.getText(_columnIndexOfStatement)
                    }
                    // importance is read as a double. It is the same column the query sorts on, so
                    // values in the list run from largest to smallest.
                    val _tmpImportance: Double
                    _tmpImportance = statement.getDouble(_columnIndexOfImportance)
                    // actionRequired follows the same rule as surface: 0 is false, and 1 or any
                    // other nonzero value is true.
                    val _tmpActionRequired: Boolean
                    val _tmp_1: Int
                    _tmp_1 = statement.getLong(_columnIndexOfActionRequired).toInt()
                    _tmpActionRequired = _tmp_1 != 0
                    val _tmpEntitiesJson: String?
                    if (statement.isNull(_columnIndexOfEntitiesJson)) {
                        _tmpEntitiesJson = null
                    } else {
                        _tmpEntitiesJson = statement.getText(_columnIndexOfEntitiesJson)
                    }
                    // The constructor arguments are positional, so their order must match the
                    // AiReceivedMessageEntity parameter list. Swapping two arguments of the same
                    // type, such as title and statement, would still compile but would fill the
                    // wrong fields.
                    result.add(
                        AiReceivedMessageEntity(
                            _tmpId,
                            _tmpThreadId,
                            _tmpAddress,
                            _tmpBody,
                            _tmpTimestampMillis,
                            _tmpSentToBackendAtMillis,
                            _tmpCategory,
                            _tmpEvent,
                            _tmpSurface,
                            _tmpTitle,
                            _tmpStatement,
                            _tmpImportance,
                            _tmpActionRequired,
                            _tmpEntitiesJson,
                        ),
                    )
                }
            } finally {
                // This runs on both the normal and the failing path. The list is returned only
                // after the close, so no open statement leaves the branch.
                statement.close()
            }
            // Returns the list itself, which may be empty but is never null.
            result
        }

        // Kind 2 looks up one message by its row id.
        2 -> {
            val connection = input as SqliteConnection
            // Here key is matched against id, not used as a timestamp, so the same field means
            // different things depending on the kind.
            val statement = connection.prepare("SELECT * FROM ai_received_messages WHERE id = ?")
            // A list is used even for one row, so the row-building steps match the multi-row
            // kinds. It ends up holding zero or one entity.
            val result = ArrayList<AiReceivedMessageEntity>()
            try {
                // Binds the id. When no row has that id, the first call to step returns false and
                // the list stays empty.
                statement.bindLong(1, key)
                // Column positions are resolved before the first step, so they are computed even
                // when the id matches no row.
                val _columnIndexOfId =
                    statement
                        .getColumnIndexOrThrow("id")
                val _columnIndexOfThreadId =
                    statement
                        .getColumnIndexOrThrow("threadId")
                val _columnIndexOfAddress =
                    statement
                        .getColumnIndexOrThrow("address")
                val _columnIndexOfBody =
                    statement
                        .getColumnIndexOrThrow("body")
                val _columnIndexOfTimestampMillis =
                    statement
                        .getColumnIndexOrThrow("timestampMillis")
                val _columnIndexOfSentToBackendAtMillis =
                    statement
                        .getColumnIndexOrThrow("sentToBackendAtMillis")
                val _columnIndexOfCategory =
                    statement
                        .getColumnIndexOrThrow("category")
                val _columnIndexOfEvent =
                    statement
                        .getColumnIndexOrThrow("event")
                val _columnIndexOfSurface =
                    statement
                        .getColumnIndexOrThrow("surface")
                val _columnIndexOfTitle =
                    statement
                        .getColumnIndexOrThrow("title")
                val _columnIndexOfStatement =
                    statement
                        .getColumnIndexOrThrow("statement")
                val _columnIndexOfImportance =
                    statement
                        .getColumnIndexOrThrow("importance")
                val _columnIndexOfActionRequired =
                    statement
                        .getColumnIndexOrThrow("actionRequired")
                val _columnIndexOfEntitiesJson =
                    statement
                        .getColumnIndexOrThrow("entitiesJson")
                // Only the first row is read; null is returned when there is none.
                if (statement.step()) {
                    val _tmpId: Long
                    _tmpId = statement.getLong(_columnIndexOfId)
                    val _tmpThreadId: Long
                    _tmpThreadId = statement.getLong(_columnIndexOfThreadId)
                    val _tmpAddress: String
                    _tmpAddress = statement.getText(_columnIndexOfAddress)
                    val _tmpBody: String
                    _tmpBody = statement.getText(_columnIndexOfBody)
                    val _tmpTimestampMillis: Long
                    _tmpTimestampMillis = statement.getLong(_columnIndexOfTimestampMillis)
                    val _tmpSentToBackendAtMillis: Long?
                    if (statement.isNull(_columnIndexOfSentToBackendAtMillis)) {
                        _tmpSentToBackendAtMillis = null
                    } else {
                        _tmpSentToBackendAtMillis = statement.getLong(_columnIndexOfSentToBackendAtMillis)
                    }
                    val _tmpCategory: String?
                    if (statement.isNull(_columnIndexOfCategory)) {
                        _tmpCategory = null
                    } else {
                        _tmpCategory = statement.getText(_columnIndexOfCategory)
                    }
                    val _tmpEvent: String?
                    if (statement.isNull(_columnIndexOfEvent)) {
                        _tmpEvent = null
                    } else {
                        _tmpEvent = statement.getText(_columnIndexOfEvent)
                    }
                    // This query does not filter on surface, so entities from this kind can have
                    // surface set to either true or false.
                    val _tmpSurface: Boolean
                    val _tmp: Int
                    _tmp = statement.getLong(_columnIndexOfSurface).toInt()
                    _tmpSurface = _tmp != 0
                    val _tmpTitle: String?
                    if (statement.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = statement.getText(_columnIndexOfTitle)
                    }
                    val _tmpStatement: String?
                    if (statement.isNull(_columnIndexOfStatement)) {
                        _tmpStatement = null
                    } else {
                        _tmpStatement = statement.getText(_columnIndexOfStatement)
                    }
                    val _tmpImportance: Double
                    _tmpImportance = statement.getDouble(_columnIndexOfImportance)
                    val _tmpActionRequired: Boolean
                    val _tmp_1: Int
                    _tmp_1 = statement.getLong(_columnIndexOfActionRequired).toInt()
                    // Stored 0 gives false; any other stored value gives true.
                    _tmpActionRequired = _tmp_1 != 0
                    val _tmpEntitiesJson: String?
                    if (statement.isNull(_columnIndexOfEntitiesJson)) {
                        _tmpEntitiesJson = null
                    } else {
                        _tmpEntitiesJson = statement.getText(_columnIndexOfEntitiesJson)
                    }
                    result.add(
                        AiReceivedMessageEntity(
                            _tmpId,
                            _tmpThreadId,
                            _tmpAddress,
                            _tmpBody,
                            _tmpTimestampMillis,
                            _tmpSentToBackendAtMillis,
                            _tmpCategory,
                            _tmpEvent,
                            _tmpSurface,
                            _tmpTitle,
                            _tmpStatement,
                            _tmpImportance,
                            _tmpActionRequired,
                            _tmpEntitiesJson,
                        ),
                    )
                }
            } finally {
                statement.close()
            }
            // When the id exists, the single entity built above is what the caller receives.
            result.firstOrNull()
        }

        // Kind 3 loads every message not yet marked as sent, starting at a cutoff time.
        3 -> {
            val connection = input as SqliteConnection
            // Keeps rows whose sentToBackendAtMillis is NULL and whose timestampMillis is at or
            // after the bound cutoff, oldest first. There is no LIMIT, so every matching row is
            // loaded into memory in one call.
            val statement =
                connection
                    .prepare(
                        """
        SELECT * FROM ai_received_messages
        WHERE sentToBackendAtMillis IS NULL AND timestampMillis >= ?
        ORDER BY timestampMillis ASC
        """.trimIndent()
                    )
            // Built in step order, so the first element is the oldest matching message and the
            // last is the newest.
            val result = ArrayList<AiReceivedMessageEntity>()
            // The finally below closes the statement on every exit path, including a throw
            // part-way through the rows.
            try {
                // As in kind 1, key is the lower bound on timestampMillis in milliseconds.
                statement.bindLong(1, key)
                // Column lookups mirror the other message reads, so a column rename has to be
                // applied in all three message branches.
                val _columnIndexOfId =
                    statement
                        .getColumnIndexOrThrow("id")
                val _columnIndexOfThreadId =
                    statement
                        .getColumnIndexOrThrow("threadId")
                val _columnIndexOfAddress =
                    statement
                        .getColumnIndexOrThrow("address")
                val _columnIndexOfBody =
                    statement
                        .getColumnIndexOrThrow("body")
                val _columnIndexOfTimestampMillis =
                    statement
                        .getColumnIndexOrThrow("timestampMillis")
                val _columnIndexOfSentToBackendAtMillis =
                    statement
                        .getColumnIndexOrThrow("sentToBackendAtMillis")
                val _columnIndexOfCategory =
                    statement
                        .getColumnIndexOrThrow("category")
                val _columnIndexOfEvent =
                    statement
                        .getColumnIndexOrThrow("event")
                val _columnIndexOfSurface =
                    statement
                        .getColumnIndexOrThrow("surface")
                val _columnIndexOfTitle =
                    statement
                        .getColumnIndexOrThrow("title")
                val _columnIndexOfStatement =
                    statement
                        .getColumnIndexOrThrow("statement")
                val _columnIndexOfImportance =
                    statement
                        .getColumnIndexOrThrow("importance")
                val _columnIndexOfActionRequired =
                    statement
                        .getColumnIndexOrThrow("actionRequired")
                val _columnIndexOfEntitiesJson =
                    statement
                        .getColumnIndexOrThrow("entitiesJson")
                // One entity is appended per row, so the list length equals the number of unsent
                // rows at or after the cutoff.
                while (statement.step()) {
                    val _tmpId: Long
                    _tmpId = statement.getLong(_columnIndexOfId)
                    val _tmpThreadId: Long
                    _tmpThreadId = statement.getLong(_columnIndexOfThreadId)
                    val _tmpAddress: String
                    _tmpAddress = statement.getText(_columnIndexOfAddress)
                    val _tmpBody: String
                    _tmpBody = statement.getText(_columnIndexOfBody)
                    val _tmpTimestampMillis: Long
                    _tmpTimestampMillis = statement.getLong(_columnIndexOfTimestampMillis)
                    // The WHERE clause requires NULL in this column, so for this kind the isNull
                    // check always takes the null path and every entity has a null
                    // sentToBackendAtMillis.
                    val _tmpSentToBackendAtMillis: Long?
                    if (statement.isNull(_columnIndexOfSentToBackendAtMillis)) {
                        _tmpSentToBackendAtMillis = null
                    } else {
                        _tmpSentToBackendAtMillis = statement.getLong(_columnIndexOfSentToBackendAtMillis)
                    }
                    val _tmpCategory: String?
                    if (statement.isNull(_columnIndexOfCategory)) {
                        _tmpCategory = null
                    } else {
                        _tmpCategory = statement.getText(_columnIndexOfCategory)
                    }
                    val _tmpEvent: String?
                    if (statement.isNull(_columnIndexOfEvent)) {
                        _tmpEvent = null
                    } else {
                        _tmpEvent = statement.getText(_columnIndexOfEvent)
                    }
                    // Unlike kind 1, surface is not filtered here, so both true and false values
                    // appear.
                    val _tmpSurface: Boolean
                    val _tmp: Int
                    _tmp = statement.getLong(_columnIndexOfSurface).toInt()
                    _tmpSurface = _tmp != 0
                    val _tmpTitle: String?
                    if (statement.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = statement.getText(_columnIndexOfTitle)
                    }
                    val _tmpStatement: String?
                    if (statement.isNull(_columnIndexOfStatement)) {
                        _tmpStatement = null
                    } else {
                        _tmpStatement = statement.getText(_columnIndexOfStatement)
                    }
                    val _tmpImportance: Double
                    _tmpImportance = statement.getDouble(_columnIndexOfImportance)
                    val _tmpActionRequired: Boolean
                    val _tmp_1: Int
                    _tmp_1 = statement.getLong(_columnIndexOfActionRequired).toInt()
                    // Stored 0 gives false; anything else gives true.
                    _tmpActionRequired = _tmp_1 != 0
                    val _tmpEntitiesJson: String?
                    if (statement.isNull(_columnIndexOfEntitiesJson)) {
                        _tmpEntitiesJson = null
                    } else {
                        _tmpEntitiesJson = statement.getText(_columnIndexOfEntitiesJson)
                    }
                    result.add(
                        AiReceivedMessageEntity(
                            _tmpId,
                            _tmpThreadId,
                            _tmpAddress,
                            _tmpBody,
                            _tmpTimestampMillis,
                            _tmpSentToBackendAtMillis,
                            _tmpCategory,
                            _tmpEvent,
                            _tmpSurface,
                            _tmpTitle,
                            _tmpStatement,
                            _tmpImportance,
                            _tmpActionRequired,
                            _tmpEntitiesJson,
                        ),
                    )
                }
            } finally {
                // Closed before returning, as in the other reads.
                statement.close()
            }
            // The list may be empty when every message at or after the cutoff already has a sent
            // time.
            result
        }

        // Kind 4 is a test on a header value and touches no database.
        4 -> {
            val h = input as HeaderValue
            // True only when fieldCode is exactly 0x84 and numericValue equals key. A header with
            // that code but a different number gives false, and so does a matching number under
            // any other code.
            h.fieldCode == 0x84 && h.numericValue == key
        }

        // Kind 5 tests a single message object.
        5 -> {
            val m = input as Message
            // All three conditions must hold: the thread equals key, the state is RECEIVED, and
            // the message is not read. With key 42, an unread RECEIVED message in thread 42 gives
            // true; the same message once read, or in any other state, gives false. The && chain
            // stops at the first false condition.
            m.threadId == key && m.state == EventKind.RECEIVED && !m.isRead
        }

        else -> {
            // Every kind not matched above lands here, so an unknown kind such as 99 or -1 runs
            // this query and expects a SqliteConnection as input.
            val connection = input as SqliteConnection
            // Selects work-spec rows whose last_enqueue_time is at or after the bound value and
            // whose stored state integer is 2, 3 or 5, with the most recently enqueued first. No
            // LIMIT applies.
            val statement =
                connection
                    .prepare(
                        "SELECT * FROM workspec WHERE last_enqueue_time >= ? AND state IN (2, 3, 5) ORDER BY last_enqueue_time DESC",
                    )
            // Filled in query order, so the first element has the latest last_enqueue_time.
            val result = ArrayList<ServiceSpec>()
            try {
                // key is bound to the only placeholder, the lower bound on last_enqueue_time.
                statement.bindLong(1, key)
                // The names here are the snake_case columns of workspec, all resolved once before
                // stepping, as in the message reads.
                val _columnIndexOfId =
                    statement
                        .getColumnIndexOrThrow("id")
                val _columnIndexOfState =
                    statement
                        .getColumnIndexOrThrow("state")
                val _columnIndexOfWorkerClassName =
                    statement
                        .getColumnIndexOrThrow("worker_class_name")
                val _columnIndexOfInputMergerClassName =
                    statement
                        .getColumnIndexOrThrow("input_merger_class_name")
                val _columnIndexOfInput =
                    statement
                        .getColumnIndexOrThrow("input")
                val _columnIndexOfOutput =
                    statement
                        .getColumnIndexOrThrow("output")
                val _columnIndexOfInitialDelay =
                    statement
                        .getColumnIndexOrThrow("initial_delay")
                val _columnIndexOfIntervalDuration =
                    statement
                        .getColumnIndexOrThrow("interval_duration")
                val _columnIndexOfFlexDuration =
                    statement
                        .getColumnIndexOrThrow("flex_duration")
                val _columnIndexOfRunAttemptCount =
                    statement
                        .getColumnIndexOrThrow("run_attempt_count")
                val _columnIndexOfBackoffPolicy =
                    statement
                        .getColumnIndexOrThrow("backoff_policy")
                val _columnIndexOfBackoffDelayDuration =
                    statement
                        .getColumnIndexOrThrow("backoff_delay_duration")
                val _columnIndexOfLastEnqueueTime =
                    statement
                        .getColumnIndexOrThrow("last_enqueue_time")
                val _columnIndexOfMinimumRetentionDuration =
                    statement
                        .getColumnIndexOrThrow("minimum_retention_duration")
                val _columnIndexOfScheduleRequestedAt =
                    statement
                        .getColumnIndexOrThrow("schedule_requested_at")
                val _columnIndexOfRunInForeground =
                    statement
                        .getColumnIndexOrThrow("run_in_foreground")
                val _columnIndexOfOutOfQuotaPolicy =
                    statement
                        .getColumnIndexOrThrow("out_of_quota_policy")
                val _columnIndexOfPeriodCount =
                    statement
                        .getColumnIndexOrThrow("period_count")
                val _columnIndexOfGeneration =
                    statement
                        .getColumnIndexOrThrow("generation")
                val _columnIndexOfNextScheduleTimeOverride =
                    statement
                        .getColumnIndexOrThrow("next_schedule_time_override")
                val _columnIndexOfNextScheduleTimeOverrideGeneration =
                    statement
                        .getColumnIndexOrThrow("next_schedule_time_override_generation")
                val _columnIndexOfStopReason =
                    statement
                        .getColumnIndexOrThrow("stop_reason")
                val _columnIndexOfTraceTag =
                    statement
                        .getColumnIndexOrThrow("trace_tag")
                val _columnIndexOfBackoffOnSystemInterruptions =
                    statement
                        .getColumnIndexOrThrow("backoff_on_system_interruptions")
                val _columnIndexOfRequiredNetworkType =
                    statement
                        .getColumnIndexOrThrow("required_network_type")
                val _columnIndexOfRequiredNetworkRequest =
                    statement
                        .getColumnIndexOrThrow("required_network_request")
                val _columnIndexOfRequiresCharging =
                    statement
                        .getColumnIndexOrThrow("requires_charging")
                val _columnIndexOfRequiresDeviceIdle =
                    statement
                        .getColumnIndexOrThrow("requires_device_idle")
                val _columnIndexOfRequiresBatteryNotLow =
                    statement
                        .getColumnIndexOrThrow("requires_battery_not_low")
                val _columnIndexOfRequiresStorageNotLow =
                    statement
                        .getColumnIndexOrThrow("requires_storage_not_low")
                val _columnIndexOfTriggerContentUpdateDelay =
                    statement
                        .getColumnIndexOrThrow("trigger_content_update_delay")
                val _columnIndexOfTriggerMaxContentDelay =
                    statement
                        .getColumnIndexOrThrow("trigger_max_content_delay")
                val _columnIndexOfContentUriTriggers =
                    statement
                        .getColumnIndexOrThrow("content_uri_triggers")
                // Each row becomes one ServiceSpec. The nine constraint columns are first
                // collected into a Constraints object, which is then passed into the ServiceSpec.
                while (statement.step()) {
                    val _tmpId: String
                    _tmpId = statement.getText(_columnIndexOfId)
                    val _tmpState: State
                    // The stored state integer is mapped by WorkTypeConverters.toState. The
                    // backoff policy, out-of-quota policy and network type columns below go
                    // through the same kind of converter.
                    _tmpState = WorkTypeConverters
                        .toState(statement.getLong(_columnIndexOfState).toInt())
                    val _tmpWorkerClassName: String
                    _tmpWorkerClassName = statement.getText(_columnIndexOfWorkerClassName)
                    val _tmpInputMergerClassName: String?
                    _tmpInputMergerClassName = statement.getText(_columnIndexOfInputMergerClassName)
                    val _tmpInput: Data
                    val _tmpInput_1: ByteArray
                    // input and output are stored as blobs and rebuilt into Data by
                    // MessageUtils.deserializeData.
                    _tmpInput_1 = statement.getBlob(_columnIndexOfInput)
                    _tmpInput = MessageUtils.deserializeData(_tmpInput_1)
                    val _tmpOutput: Data
                    val _tmpOutput_1: ByteArray
                    _tmpOutput_1 = statement.getBlob(_columnIndexOfOutput)
                    _tmpOutput = MessageUtils.deserializeData(_tmpOutput_1)
                    val _tmpInitialDelay: Long
                    _tmpInitialDelay = statement.getLong(_columnIndexOfInitialDelay)
                    val _tmpIntervalDuration: Long
                    _tmpIntervalDuration = statement.getLong(_columnIndexOfIntervalDuration)
                    val _tmpFlexDuration: Long
                    _tmpFlexDuration = statement.getLong(_columnIndexOfFlexDuration)
                    val _tmpRunAttemptCount: Int
                    // Counts are stored as longs and narrowed with toInt, which keeps only the low
                    // 32 bits.
                    _tmpRunAttemptCount = statement.getLong(_columnIndexOfRunAttemptCount).toInt()
                    val _tmpBackoffPolicy: BackoffPolicy
                    _tmpBackoffPolicy =
                        WorkTypeConverters
                            .toBackoffPolicy(statement.getLong(_columnIndexOfBackoffPolicy).toInt())
                    val _tmpBackoffDelayDuration: Long
                    _tmpBackoffDelayDuration = statement.getLong(_columnIndexOfBackoffDelayDuration)
                    val _tmpLastEnqueueTime: Long
                    // This is the column the WHERE clause filters and the ORDER BY sorts on, so
                    // its values fall from the first item in the list to the last.
                    _tmpLastEnqueueTime = statement.getLong(_columnIndexOfLastEnqueueTime)
                    val _tmpMinimumRetentionDuration: Long
                    _tmpMinimumRetentionDuration = statement.getLong(_columnIndexOfMinimumRetentionDuration)
                    val _tmpScheduleRequestedAt: Long
                    _tmpScheduleRequestedAt = statement.getLong(_columnIndexOfScheduleRequestedAt)
                    val _tmpRunInForeground: Boolean
                    val _tmp: Int
                    _tmp = statement.getLong(_columnIndexOfRunInForeground).toInt()
                    // Nonzero means true, as with the other flag columns.
                    _tmpRunInForeground = _tmp != 0
                    val _tmpOutOfQuotaPolicy: OutOfQuotaPolicy
                    // Narrowed to Int and then converted, the same pattern as the state and
                    // backoff policy columns.
                    _tmpOutOfQuotaPolicy =
                        WorkTypeConverters.toOutOfQuotaPolicy(
                            statement
                                .getLong(_columnIndexOfOutOfQuotaPolicy)
                                .toInt(),
                        )
                    val _tmpPeriodCount: Int
                    _tmpPeriodCount = statement.getLong(_columnIndexOfPeriodCount).toInt()
                    val _tmpGeneration: Int
                    _tmpGeneration = statement.getLong(_columnIndexOfGeneration).toInt()
                    val _tmpNextScheduleTimeOverride: Long
                    _tmpNextScheduleTimeOverride = statement.getLong(_columnIndexOfNextScheduleTimeOverride)
                    val _tmpNextScheduleTimeOverrideGeneration: Int
                    _tmpNextScheduleTimeOverrideGeneration =
                        statement
                            .getLong(_columnIndexOfNextScheduleTimeOverrideGeneration)
                            .toInt()
                    val _tmpStopReason: Int
                    _tmpStopReason = statement.getLong(_columnIndexOfStopReason).toInt()
                    val _tmpTraceTag: String?
                    if (statement.isNull(_columnIndexOfTraceTag)) {
                        _tmpTraceTag = null
                    } else {
                        _tmpTraceTag = statement.getText(_columnIndexOfTraceTag)
                    }
                    // Unlike the other flags, this one can be null. A SQL NULL stays null, 0
                    // becomes false and any nonzero value becomes true.
                    val _tmpBackoffOnSystemInterruptions: Boolean?
                    val _tmp_1: Int?
                    if (statement.isNull(_columnIndexOfBackoffOnSystemInterruptions)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = statement.getLong(_columnIndexOfBackoffOnSystemInterruptions).toInt()
                    }
                    // The let runs only for a non-null integer. For example, NULL gives null, 0
                    // gives false and 3 gives true.
                    _tmpBackoffOnSystemInterruptions = _tmp_1?.let { it != 0 }
                    val _tmpRequiredNetworkType: ServiceRequest
                    // The stored network type integer becomes a ServiceRequest through the
                    // converter.
                    _tmpRequiredNetworkType =
                        WorkTypeConverters
                            .toNetworkType(statement.getLong(_columnIndexOfRequiredNetworkType).toInt())
                    val _tmpRequiredNetworkRequest: NetworkRequest?
                    val _tmpRequiredNetworkRequest_1: ByteArray
                    // The blob is handed to toNetworkRequest, which determines the nullable
                    // NetworkRequest value.
                    _tmpRequiredNetworkRequest_1 = statement.getBlob(_columnIndexOfRequiredNetworkRequest)
                    _tmpRequiredNetworkRequest = WorkTypeConverters.toNetworkRequest(_tmpRequiredNetworkRequest_1)
                    // The four requirement flags that follow all use the rule that 0 is false and
                    // anything else is true.
                    val _tmpRequiresCharging: Boolean
                    val _tmp_2: Int
                    _tmp_2 = statement.getLong(_columnIndexOfRequiresCharging).toInt()
                    _tmpRequiresCharging = _tmp_2 != 0
                    val _tmpRequiresDeviceIdle: Boolean
                    val _tmp_3: Int
                    _tmp_3 = statement.getLong(_columnIndexOfRequiresDeviceIdle).toInt()
                    _tmpRequiresDeviceIdle = _tmp_3 != 0
                    val _tmpRequiresBatteryNotLow: Boolean
                    val _tmp_4: Int
                    _tmp_4 = statement.getLong(_columnIndexOfRequiresBatteryNotLow).toInt()
                    _tmpRequiresBatteryNotLow = _tmp_4 != 0
                    val _tmpRequiresStorageNotLow: Boolean
                    val _tmp_5: Int
                    _tmp_5 = statement.getLong(_columnIndexOfRequiresStorageNotLow).toInt()
                    _tmpRequiresStorageNotLow = _tmp_5 != 0
                    val _tmpTriggerContentUpdateDelay: Long
                    // The trigger delays are copied as raw longs with no unit conversion.
                    _tmpTriggerContentUpdateDelay = statement.getLong(_columnIndexOfTriggerContentUpdateDelay)
                    val _tmpTriggerMaxContentDelay: Long
                    _tmpTriggerMaxContentDelay = statement.getLong(_columnIndexOfTriggerMaxContentDelay)
                    val _tmp_6: ByteArray
                    // The content URI triggers are stored as one blob and decoded by the
                    // converter.
                    _tmp_6 = statement.getBlob(_columnIndexOfContentUriTriggers)
                    val _tmpContentUriTriggers = WorkTypeConverters.toContentUriTriggers(_tmp_6)
                    // The arguments are positional and must match the Constraints parameter order.
                    // The network request comes before the network type here, the reverse of the
                    // order in which they are read above.
                    val _tmpConstraints =
                        Constraints(
                            _tmpRequiredNetworkRequest,
                            _tmpRequiredNetworkType,
                            _tmpRequiresCharging,
                            _tmpRequiresDeviceIdle,
                            _tmpRequiresBatteryNotLow,
                            _tmpRequiresStorageNotLow,
                            _tmpTriggerContentUpdateDelay,
                            _tmpTriggerMaxContentDelay,
                            _tmpContentUriTriggers,
                        )
                    // The arguments follow the ServiceSpec parameter order. Constraints goes right
                    // after flex duration, which is not where its columns sit in the row.
                    val _item =
                        ServiceSpec(
                            _tmpId,
                            _tmpState,
                            _tmpWorkerClassName,
                            _tmpInputMergerClassName,
                            _tmpInput,
                            _tmpOutput,
                            _tmpInitialDelay,
                            _tmpIntervalDuration,
                            _tmpFlexDuration,
                            _tmpConstraints,
                            _tmpRunAttemptCount,
                            _tmpBackoffPolicy,
                            _tmpBackoffDelayDuration,
                            _tmpLastEnqueueTime,
                            _tmpMinimumRetentionDuration,
                            _tmpScheduleRequestedAt,
                            _tmpRunInForeground,
                            _tmpOutOfQuotaPolicy,
                            _tmpPeriodCount,
                            _tmpGeneration,
                            _tmpNextScheduleTimeOverride,
                            _tmpNextScheduleTimeOverrideGeneration,
                            _tmpStopReason,
                            _tmpTraceTag,
                            _tmpBackoffOnSystemInterruptions,
                        )
                    // Rows are appended in step order, so the list keeps the newest-first
                    // ordering.
                    result.add(_item)
                }
            } finally {
                // Closed on every exit path, as in the message reads.
                statement.close()
            }
            // Returns the list, which is empty when no row matches both the time and state
            // conditions.
            result
        }
    }
}
