/*
 * Writes classification results onto one stored message, identified by its id, in a single UPDATE.
 * All values come in through the constructor. invoke takes the SQLite connection, binds them to
 * placeholders 1 to 10 in the order of the SET list, runs the statement once and returns Unit,
 * giving no count of rows changed.
 */
package app.ai.store

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class UpdateMessageQuery(
    private val sentToBackendAtMillis: Long,
    private val category: String?,
    private val event: String?,
    private val surface: Boolean,
    private val title: String?,
    private val statement: String?,
    private val importance: Double,
    private val actionRequired: Boolean,
    private val entitiesJson: String?,
    private val id: Long
): (Any) -> Any {
    override fun invoke(`$this$useReader`: Any): Any {
        val _connection: SQLiteConnection =
            (`$this$useReader` as SQLiteConnection)
        val _sql: String = "\n" +
                "        UPDATE ai_received_messages\n" +
                "        SET\n" +
                "            sentToBackendAtMillis = ?,\n" +
                "            category = ?,\n" +
                "            event = ?,\n" +
                "            surface = ?,\n" +
                "            title = ?,\n" +
                "            statement = ?,\n" +
                "            importance = ?,\n" +
                "            actionRequired = ?,\n" +
                "            entitiesJson = ?\n" +
                "        WHERE id = ?\n" +
                "        "
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // sentToBackendAtMillis is always bound as a number, so this update always leaves that
            // column non-null.
            _stmt.bindLong(_argIndex, sentToBackendAtMillis)
            _argIndex = 2
            // Each nullable text field is bound as SQL NULL when absent, which clears any earlier
            // value instead of keeping it.
            if (category == null) {
                _stmt.bindNull(_argIndex)
            }
            else {
                _stmt.bindText(_argIndex, category)
            }
            _argIndex = 3
            if (event == null) {
                _stmt.bindNull(_argIndex)
            }
            else {
                _stmt.bindText(_argIndex, event)
            }
            _argIndex = 4
            // Booleans go in as 1 or 0, the same form the read path treats as non-zero for true.
            val _tmp: Int = surface.let {
                val i = if (it) 1 else 0
                i
            }
            _stmt.bindLong(_argIndex, _tmp.toLong())
            _argIndex = 5
            if (title == null) {
                _stmt.bindNull(_argIndex)
            }
            else {
                _stmt.bindText(_argIndex, title)
            }
            _argIndex = 6
            if (statement == null) {
                _stmt.bindNull(_argIndex)
            }
            else {
                _stmt.bindText(_argIndex, statement)
            }
            _argIndex = 7
            _stmt.bindDouble(_argIndex, importance)
            _argIndex = 8
            val _tmp_1: Int = actionRequired.let {
                val i = if (it) 1 else 0
                i
            }
            _stmt.bindLong(_argIndex, _tmp_1.toLong())
            _argIndex = 9
            if (entitiesJson == null) {
                _stmt.bindNull(_argIndex)
            }
            else {
                _stmt.bindText(_argIndex, entitiesJson)
            }
            _argIndex = 10
            // id fills the last placeholder; if no row has this id, the update changes nothing and
            // no error is raised.
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
            return Unit
        } finally {
            // The statement is closed even when a bind or step throws.
            _stmt.close()
        }
    }
}
