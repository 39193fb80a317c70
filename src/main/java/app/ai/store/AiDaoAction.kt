package app.ai.store

import androidx.collection.ArrayMap
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.WorkInfo
import app.messaging3.MessageRecord
import com.lannerix.jennamessages.thread.ConversationActivity
import mms.staging.SharedPrefsCallbackStore

/**
 * A single callable that switches on `primitive`. Each code expects specific runtime types for
 * `raw_id`, `resource` and the argument, and a mismatch throws ClassCastException.
 */
internal class AiDaoAction(
    private val primitive: Int,

    private val raw_id: Any,
    private val resource: Any
): (Any) -> Any {
    /**
     * Takes the same values with the string first, so callers can pass (String, Int, Any).
     */
    constructor(raw_id: String, primitive: Int, resource: Any)
            : this(primitive, raw_id, resource)

    override fun invoke(`$this$useReader`: Any): Any =  when (primitive) {
        0 -> {
            // `resource` supplies the bind values in order from index 1, so the SQL in `raw_id`
            // must have exactly one placeholder per list item.
            val _resource: ArrayList<*> = (resource as ArrayList<*>)
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            val stmt: SQLiteStatement = _result.prepare(raw_id as String)
            try {
                var _argIndex: Int = 1
                _resource.forEach { _item ->
                    stmt.bindLong(_argIndex, (_item as Number).toLong())
                    _argIndex++
                }
                val _result_1: ArrayList<AiCategoryRow> = ArrayList()
                while (stmt.step()) {
                    val _tmp: String?
                    val _tmpCategory: Long
                    // Column 0 is the category and column 2 the count, both read as Long. Column 1
                    // may be NULL and is kept as null text. The query must return those positions.
                    _tmpCategory = stmt.getLong(0)
                    val _tmpCount: Long
                    _tmpCount = stmt.getLong(2)
                    _tmp = if (stmt.isNull(1)) {
                        null
                    }
                    else {
                        stmt.getText(1)
                    }
                    _result_1.add(AiCategoryRow(_tmpCategory, _tmpCount, _tmp))
                }
                // A query with no rows yields an empty list, not null.
                _result_1
            } finally {
                // Closed in finally so a failed bind or step does not leak the statement.
                stmt.close()
            }
        }
        1 -> {
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            val adapter = (raw_id as AiReceivedMessageDao_Impl).insertAdapter
            val entity = resource as AiReceivedMessageEntity
            // nullif(?, 0) turns the entity's default id 0 into NULL, so SQLite assigns a new
            // rowid. A constraint conflict aborts the statement with an error.
            _result.prepare("INSERT OR ABORT INTO `ai_received_messages` (`id`,`threadId`,`address`,`body`,`timestampMillis`,`sentToBackendAtMillis`,`category`,`event`,`surface`,`title`,`statement`,`importance`,`actionRequired`,`entitiesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)").use { stmt ->
                adapter.bind(stmt, entity)
                stmt.step()
            }
            val _tmp: Long = getTotalChangedRows(_result).let {
                // If no row changed, this returns -1L instead of a row id. Otherwise it returns
                // last_insert_rowid() read on the same connection, so the insert and this read
                // must share `_result`.
                if (it == 0) {
                    -1L
                } else {
                    _result.prepare("SELECT last_insert_rowid()").use { stmt ->
                        stmt.step()
                        stmt.getLong(0)
                    }
                }
            }
            _tmp
        }

        2 -> {
            val key = (`$this$useReader` as Map.Entry<*, *>).key as String
            resource as SharedPrefsCallbackStore
            // True only for keys with this prefix other than the one in `raw_id`. With `raw_id`
            // "outgoing_uncorrelated_terminal_detail_v1_42", the key ..._v1_7 matches and
            // ..._v1_42 does not.
            key.startsWith("outgoing_uncorrelated_terminal_detail_v1_") &&
                        key != (raw_id as String)
        }
        3 -> {
            val e_ = (`$this$useReader` as Int)
            val serviceSpec = (resource as MessageRecord)
            (raw_id as ConversationActivity).resendMessage(serviceSpec, e_)
            Unit
        }
        4 -> {
            val value = (`$this$useReader` as e1.c_2)
            (raw_id as q5.C0_2).cancel(null)
            (resource as s5.r_2).g(value)
            Unit
        }
        5 -> {
            val entity = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.c_2).b.d(entity, resource as i1.a_2)
            Unit
        }
        6 -> {
            val entity = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.e_2).b.d(entity, resource as i1.d_2)
            Unit
        }
        7 -> {
            val entity = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.i).b.d(entity, resource as i1.g_2)
            Unit
        }
        8 -> {
            val entity = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.l_2).b.d(entity, resource as i1.k_2)
            Unit
        }
        9 -> {
            val uuidString = (raw_id as String)
            val hashMap = (resource as i1.u_2)
            val connection = (`$this$useReader` as SQLiteConnection)
            // `raw_id` is bound as the tag, so this returns the workspec rows carrying that tag.
            // No match gives an empty list.
            connection.prepare("SELECT id, state, output, run_attempt_count, generation, required_network_type, required_network_request, requires_charging, requires_device_idle, requires_battery_not_low, requires_storage_not_low, trigger_content_update_delay, trigger_max_content_delay, content_uri_triggers, initial_delay, interval_duration, flex_duration, backoff_policy, backoff_delay_duration, last_enqueue_time, period_count, next_schedule_time_override, stop_reason FROM workspec WHERE id IN\n            (SELECT work_spec_id FROM worktag WHERE tag=?)").use { tagQueryStatement ->
                tagQueryStatement.bindText(1, uuidString)
                val arrayMap = ArrayMap<String, ArrayList<String>>()
                val arrayMap2 = ArrayMap<String, ArrayList<String>>()
                // The first pass only records every returned id as a key in both maps. Each key
                // starts with an empty list before `b` and `a` receive the maps.
                while (tagQueryStatement.step()) {
                    val string = tagQueryStatement.getText(0)
                    if (!arrayMap.containsKey(string)) {
                        arrayMap[string] = ArrayList()
                    }
                    val string2 = tagQueryStatement.getText(0)
                    if (!arrayMap2.containsKey(string2)) {
                        arrayMap2[string2] = ArrayList()
                    }
                }
                // The statement is rerun from the start to build the records, so the same rows are
                // stepped twice.
                tagQueryStatement.reset()
                hashMap.b(connection, arrayMap)
                hashMap.a(connection, arrayMap2)
                val workSpecList = ArrayList<i1.o_2>()
                while (tagQueryStatement.step()) {
                    val string = tagQueryStatement.getText(0)
                    // These indexes follow the SELECT column order: 0 id, 1 state, 2 output … 22
                    // stop_reason. Reordering the SELECT means changing every index here.
                    val internalWorkState = W0.j.u(tagQueryStatement.getLong(1).toInt())
                    val byteArray = tagQueryStatement.getBlob(2)
                    val deserialize = Y1.d_2.p(byteArray)
                    val int2 = tagQueryStatement.getLong(3).toInt()
                    val int3 = tagQueryStatement.getLong(4).toInt()
                    val long = tagQueryStatement.getLong(14)
                    val long2 = tagQueryStatement.getLong(15)
                    val long3 = tagQueryStatement.getLong(16)
                    val internalBackoffPolicy = W0.j.r(tagQueryStatement.getLong(17).toInt())
                    val long4 = tagQueryStatement.getLong(18)
                    val long5 = tagQueryStatement.getLong(19)
                    val int4 = tagQueryStatement.getLong(20).toInt()
                    val long6 = tagQueryStatement.getLong(21)
                    val int5 = tagQueryStatement.getLong(22).toInt()
                    val internalNetworkType = W0.j.s(tagQueryStatement.getLong(5).toInt())
                    val byteArray2 = tagQueryStatement.getBlob(6)
                    val spec = W0.j.F(byteArray2)
                    // Flags are stored as integers, and any nonzero value reads as true.
                    val boolean = tagQueryStatement.getLong(7).toInt() != 0
                    val boolean2 = tagQueryStatement.getLong(8).toInt() != 0
                    val boolean3 = tagQueryStatement.getLong(9).toInt() != 0
                    val boolean4 = tagQueryStatement.getLong(10).toInt() != 0
                    val long7 = tagQueryStatement.getLong(11)
                    val long8 = tagQueryStatement.getLong(12)
                    val triggers = W0.j.c(tagQueryStatement.getBlob(13))
                    val workConstraints = Constraints(spec, internalNetworkType, boolean, boolean2, boolean3, boolean4, long7, long8, triggers)
                    // getValue throws if an id is absent, so both maps must still hold every key
                    // added in the first pass.
                    val list = arrayMap.getValue(tagQueryStatement.getText(0))
                    val list2 = arrayMap2.getValue(tagQueryStatement.getText(0))
                    val workSpecRecord = i1.o_2(string, internalWorkState, deserialize, long, long2, long3, workConstraints, int2, internalBackoffPolicy, long4, long5, int4, int3, long6, int5, list, list2)
                    workSpecList.add(workSpecRecord)
                }
                workSpecList
            }
        }
        10 -> {
            val _now = (resource as WorkInfo.State)
            val workId= (raw_id as String)
            val _con = (`$this$useReader` as SQLiteConnection)
            val _sql: String = "UPDATE workspec SET state=? WHERE id=?"
            val stmt: SQLiteStatement = _con.prepare(_sql)
            try {
                val _argIndex: Int = 1
                stmt.bindLong(_argIndex, W0.j.E(_now).toLong())
                stmt.bindText(2, workId)
                val _result: Int
                stmt.step()
                // Returns the changed-row count, so 0 means no workspec row has that id.
                _result = getTotalChangedRows(_con)
                _result
            } finally {
                stmt.close()
            }
        }
        11 -> {
            val _this__db = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.u_2).b.d(_this__db, resource as i1.p_2)
            Unit
        }
        12 -> {
            val copy_out_doing_to_ready = (resource as Data)
            val id = (raw_id as String)
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            // Overwrites the output blob. The branch returns Unit whether or not a row with `id`
            // exists.
            _result.prepare("UPDATE workspec SET output=? WHERE id=?").use { stmt ->
                stmt.bindBlob(1, Y1.d_2.I(copy_out_doing_to_ready))
                stmt.bindText(2, id)
                stmt.step()
            }
            Unit
        }
        13 -> {
            val val1 = (`$this$useReader` as SQLiteConnection)
            (raw_id as i1.w_2).b.d(val1, resource as i1.v_2)
            Unit
        }
        14 -> {
            val SHIFT1 = (`$this$useReader` as Throwable)
            (raw_id as r5.c_2).c.removeCallbacks(resource as E.k_2)
            Unit
        }
        else -> {
            val it = (`$this$useReader` as Throwable)
            (resource as z5.c_2)
            (raw_id as z5.d_2).g(null)
            Unit
        }
    }
}
