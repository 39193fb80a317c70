/*
 * Bundles several database and callback actions into one function object: the integer code picks
 * the branch, and the two Any fields are cast to what that branch needs. invoke receives an SQLite
 * connection for the query, insert and workspec branches, a map entry for the filter branch, an
 * Int for the resend branch and a Throwable otherwise. Casts are unchecked, so mismatched fields
 * fail with ClassCastException only when invoked.
 */
package app.ai.store

import androidx.collection.ArrayMap
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkTypeConverters
import kotlinx.coroutines.sync.Mutex
import app.messaging3.Message
import com.lannerix.jennamessages.thread.ConversationActivity
import mms.staging.SharedPrefsCallbackStore

internal class AiDaoAction(
    private val primitive: Int,

    private val raw_id: Any,
    private val resource: Any
): (Any) -> Any {
    /**
     * Lets callers pass the string first; it only reorders the arguments into the primary
     * constructor.
     */
    constructor(raw_id: String, primitive: Int, resource: Any)
            : this(primitive, raw_id, resource)

    override fun invoke(`$this$useReader`: Any): Any =  when (primitive) {
        0 -> {
            val _resource: ArrayList<*> = (resource as ArrayList<*>)
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            // Branch 0 runs whatever SQL text raw_id holds, binding each element of resource as a
            // long to placeholders 1, 2, 3 in list order; for example [4, 9] binds ?1=4 and ?2=9,
            // and a non-Number element throws.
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
                    // Columns are read by position, 0 and 2 as longs and 1 as nullable text, and
                    // handed to AiCategoryRow in the order column 0, column 2, column 1.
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
                _result_1
            } finally {
                stmt.close()
            }
        }
        1 -> {
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            val adapter = (raw_id as AiReceivedMessageDao_Impl).insertAdapter
            val entity = resource as AiReceivedMessageEntity
            // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid, while a
            // non-zero id is inserted as given; OR ABORT makes a constraint conflict fail the
            // statement.
            _result.prepare("INSERT OR ABORT INTO `ai_received_messages` (`id`,`threadId`,`address`,`body`,`timestampMillis`,`sentToBackendAtMillis`,`category`,`event`,`surface`,`title`,`statement`,`importance`,`actionRequired`,`entitiesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)").use { stmt ->
                adapter.bind(stmt, entity)
                stmt.step()
            }
            // Reports the new rowid, or -1 when the last statement changed no rows;
            // last_insert_rowid is queried on the same connection so it sees this insert.
            val _tmp: Long = getTotalChangedRows(_result).let {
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
            // Branch 2 is a predicate over map entries: true for keys with the prefix, except the
            // one key equal to raw_id.
            key.startsWith("outgoing_uncorrelated_terminal_detail_v1_") &&
                        key != (raw_id as String)
        }
        3 -> {
            val e_ = (`$this$useReader` as Int)
            val serviceSpec = (resource as Message)
            (raw_id as ConversationActivity).resendMessage(serviceSpec, e_)
            Unit
        }
        10 -> {
            val _now = (resource as WorkInfo.State)
            val workId= (raw_id as String)
            val _con = (`$this$useReader` as SQLiteConnection)
            val _sql: String = "UPDATE workspec SET state=? WHERE id=?"
            val stmt: SQLiteStatement = _con.prepare(_sql)
            try {
                val _argIndex: Int = 1
                // stateToInt stores the WorkInfo state as its integer code; the result is the
                // number of workspec rows changed, 0 when no id matches.
                stmt.bindLong(_argIndex, WorkTypeConverters.stateToInt(_now).toLong())
                stmt.bindText(2, workId)
                val _result: Int
                stmt.step()
                _result = getTotalChangedRows(_con)
                _result
            } finally {
                stmt.close()
            }
        }
        12 -> {
            val copy_out_doing_to_ready = (resource as Data)
            val id = (raw_id as String)
            val _result: SQLiteConnection = (`$this$useReader` as SQLiteConnection)
            _result.prepare("UPDATE workspec SET output=? WHERE id=?").use { stmt ->
                stmt.bindBlob(1, Data.toByteArrayInternal(copy_out_doing_to_ready))
                stmt.bindText(2, id)
                stmt.step()
            }
            Unit
        }
        else -> {
            val it = (`$this$useReader` as Throwable)
            (raw_id as Mutex).unlock(null)
            Unit
        }
    }
}
