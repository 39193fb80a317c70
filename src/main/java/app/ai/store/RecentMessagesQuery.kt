/*
 * Reads up to 20 stored messages of one thread that are older than a given timestamp, newest
 * first, and maps each row to AiReceivedMessageEntity. The two values are fixed at construction,
 * and invoke is handed the SQLite connection to run on. It returns an ArrayList, empty when
 * nothing matches, and closes its statement whether reading succeeds or throws.
 */
package app.ai.store

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class RecentMessagesQuery(
    private val threadId: Long,
    private val beforeTimestampMillis: Long,
): (Any) -> Any {
    override fun invoke(`$this$useReader`: Any): Any {
        val _connection: SQLiteConnection =
            (`$this$useReader` as SQLiteConnection)
        // The comparison is strict, so a message stamped exactly at beforeTimestampMillis is
        // excluded; for threadId 5 and a cutoff of 1000, rows at 999, 800 and 1000 give 999 then
        // 800.
        val _sql: String = "\n" +
                "        SELECT * FROM ai_received_messages\n" +
                "        WHERE threadId = ? AND timestampMillis < ?\n" +
                "        ORDER BY timestampMillis DESC\n" +
                "        LIMIT ?\n" +
                "        "
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // Placeholders are bound in SQL order: thread, cutoff, then limit.
            _stmt.bindLong(_argIndex, threadId)
            _argIndex = 2
            _stmt.bindLong(_argIndex, beforeTimestampMillis)
            _argIndex = 3
            // The row cap is fixed at 20 here rather than passed in; with 30 matching rows only
            // the 20 newest come back.
            _stmt.bindLong(_argIndex, 20L)
            // Columns are found by name, so the column order of SELECT * does not matter, but a
            // missing column throws before any row is read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt,
                "threadId")
            val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt,
                "address")
            val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
            val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt,
                "timestampMillis")
            val _columnIndexOfSentToBackendAtMillis: Int =
                getColumnIndexOrThrow(_stmt, "sentToBackendAtMillis")
            val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt,
                "category")
            val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
            val _columnIndexOfSurface: Int = getColumnIndexOrThrow(_stmt,
                "surface")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfStatement: Int = getColumnIndexOrThrow(_stmt,
                "statement")
            val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt,
                "importance")
            val _columnIndexOfActionRequired: Int =
                getColumnIndexOrThrow(_stmt, "actionRequired")
            val _columnIndexOfEntitiesJson: Int =
                getColumnIndexOrThrow(_stmt, "entitiesJson")
            val _result: ArrayList<AiReceivedMessageEntity> = ArrayList()
            // Each step advances one row; the loop ends when step returns false after the last
            // row.
            while (_stmt.step()) {
                val _item: AiReceivedMessageEntity
                val _tmpId: Long
                _tmpId = _stmt.getLong(_columnIndexOfId)
                val _tmpThreadId: Long
                _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
                val _tmpAddress: String
                // address and body are read with no null check, matching the entity's non-null
                // fields.
                _tmpAddress = _stmt.getText(_columnIndexOfAddress)
                val _tmpBody: String
                _tmpBody = _stmt.getText(_columnIndexOfBody)
                val _tmpTimestampMillis: Long
                _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
                val _tmpSentToBackendAtMillis: Long?
                if (_stmt.isNull(_columnIndexOfSentToBackendAtMillis)) {
                    _tmpSentToBackendAtMillis = null
                }
                else {
                    _tmpSentToBackendAtMillis = _stmt.getLong(_columnIndexOfSentToBackendAtMillis)
                }
                val _tmpCategory: String?
                if (_stmt.isNull(_columnIndexOfCategory)) {
                    _tmpCategory = null
                }
                else {
                    _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                }
                val _tmpEvent: String?
                if (_stmt.isNull(_columnIndexOfEvent)) {
                    _tmpEvent = null
                }
                else {
                    _tmpEvent = _stmt.getText(_columnIndexOfEvent)
                }
                val _tmpSurface: Boolean
                val _tmp: Int
                // Booleans are stored as integers; any non-zero value reads as true and 0 as
                // false.
                _tmp = _stmt.getLong(_columnIndexOfSurface).toInt()
                _tmpSurface = _tmp != 0
                val _tmpTitle: String?
                if (_stmt.isNull(_columnIndexOfTitle)) {
                    _tmpTitle = null
                }
                else {
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                }
                val _tmpStatement: String?
                if (_stmt.isNull(_columnIndexOfStatement)) {
                    _tmpStatement = null
                }
                else {
                    _tmpStatement = _stmt.getText(_columnIndexOfStatement)
                }
                val _tmpImportance: Double
                // importance is read as a double with no null check.
                _tmpImportance = _stmt.getDouble(_columnIndexOfImportance)
                val _tmpActionRequired: Boolean
                val _tmp_1: Int
                _tmp_1 = _stmt.getLong(_columnIndexOfActionRequired).toInt()
                _tmpActionRequired = _tmp_1 != 0
                val _tmpEntitiesJson: String?
                if (_stmt.isNull(_columnIndexOfEntitiesJson)) {
                    _tmpEntitiesJson = null
                }
                else {
                    _tmpEntitiesJson = _stmt.getText(_columnIndexOfEntitiesJson)
                }
                // Named arguments keep each value tied to its field even if the constructor's
                // parameter order changes.
                _item = AiReceivedMessageEntity(id = _tmpId, threadId = _tmpThreadId, address =
                    _tmpAddress, body = _tmpBody, timestampMillis = _tmpTimestampMillis,
                    sentToBackendAtMillis = _tmpSentToBackendAtMillis, category = _tmpCategory,
                    event = _tmpEvent, surface = _tmpSurface, title = _tmpTitle, statement =
                    _tmpStatement, importance = _tmpImportance, actionRequired =
                    _tmpActionRequired, entitiesJson = _tmpEntitiesJson)
                _result.add(_item)
            }
            return _result
        } finally {
            // Closing in finally frees the prepared statement even when a column lookup or read
            // throws.
            _stmt.close()
        }
    }
}
