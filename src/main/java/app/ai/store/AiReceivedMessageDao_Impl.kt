/*
 * Every method runs its work through performSuspending, where reads pass (true, false) and writes
 * (false, true) for the read-only and transaction flags. The three row queries share readRows,
 * which binds one long argument and maps each row by column name, while getRecentPreceding and
 * updateClassification hand a query object to performSuspending in place of a lambda.
 * getLatestThreadCategories runs SQL built by its caller and maps columns by position.
 */
package app.ai.store

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Room's implementation of [AiReceivedMessageDao] over the database's connections. */
class AiReceivedMessageDao_Impl(private val __db: RoomDatabase) : AiReceivedMessageDao {
    /** Binds the 14 columns of the insert in table order; id 0 binds as 0 for nullif(?, 0). */
    class InsertAdapter : EntityInsertAdapter<AiReceivedMessageEntity>() {
        /**
         * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id; any other id is
         * inserted as given, and OR ABORT makes a duplicate id fail the statement.
         */
        override fun createQuery(): String =
            "INSERT OR ABORT INTO `ai_received_messages` (`id`,`threadId`,`address`,`body`,`timestampMillis`,`sentToBackendAtMillis`,`category`,`event`,`surface`,`title`,`statement`,`importance`,`actionRequired`,`entitiesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

        /**
         * Placeholder indexes 1 to 14 follow the column list of createQuery; each nullable field
         * binds NULL when it is null.
         */
        public override fun bind(statement: SQLiteStatement, entity: AiReceivedMessageEntity) {
            statement.bindLong(1, entity.id)
            statement.bindLong(2, entity.threadId)
            statement.bindText(3, entity.address)
            statement.bindText(4, entity.body)
            statement.bindLong(5, entity.timestampMillis)
            entity.sentToBackendAtMillis?.let { statement.bindLong(6, it) } ?: statement.bindNull(6)
            entity.category?.let { statement.bindText(7, it) } ?: statement.bindNull(7)
            entity.event?.let { statement.bindText(8, it) } ?: statement.bindNull(8)
            // Booleans are stored as 1 or 0 and read back in readRows as true for any nonzero
            // value.
            statement.bindLong(9, if (entity.surface) 1L else 0L)
            entity.title?.let { statement.bindText(10, it) } ?: statement.bindNull(10)
            entity.statement?.let { statement.bindText(11, it) } ?: statement.bindNull(11)
            statement.bindDouble(12, entity.importance)
            statement.bindLong(13, if (entity.actionRequired) 1L else 0L)
            entity.entitiesJson?.let { statement.bindText(14, it) } ?: statement.bindNull(14)
        }
    }

    val insertAdapter = InsertAdapter()

    /**
     * insertAndReturnId returns the row id SQLite assigned, e.g. 7 for an entity with id 0 when
     * the last row was 6.
     */
    override suspend fun insert(entity: AiReceivedMessageEntity): Long =
        performSuspending(__db, false, true) { connection -> insertAdapter.insertAndReturnId(connection, entity) }

    /**
     * id is the primary key, so at most one row matches; firstOrNull gives null when none does.
     */
    override suspend fun getById(id: Long): AiReceivedMessageEntity? =
        performSuspending(__db, true, false) { connection ->
            readRows(connection, "SELECT * FROM ai_received_messages WHERE id = ?", id).firstOrNull()
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getRecentPreceding(threadId: Long, before: Long): List<AiReceivedMessageEntity> =
        performSuspending(__db, true, false, RecentMessagesQuery(threadId, before)) as List<AiReceivedMessageEntity>

    override suspend fun updateClassification(
        id: Long,
        sentToBackendAtMillis: Long,
        category: String?,
        event: String?,
        surface: Boolean,
        title: String?,
        statement: String?,
        importance: Double,
        actionRequired: Boolean,
        entitiesJson: String?,
    ) {
        // The id comes last in UpdateMessageQuery's arguments, after the nine new values, matching
        // the UPDATE where the WHERE id placeholder follows the SET placeholders.
        performSuspending(
            __db, false, true,
            UpdateMessageQuery(sentToBackendAtMillis, category, event, surface, title, statement, importance, actionRequired, entitiesJson, id),
        )
    }

    /**
     * The cutoff is inclusive: a row received exactly at cutoffMillis is returned.
     */
    override suspend fun getStaleUnclassified(cutoffMillis: Long): List<AiReceivedMessageEntity> =
        performSuspending(__db, true, false) { connection ->
            readRows(
                connection,
                "SELECT * FROM ai_received_messages WHERE sentToBackendAtMillis IS NULL AND timestampMillis >= ? ORDER BY timestampMillis ASC",
                cutoffMillis,
            )
        }

    /**
     * The category must equal 'otp' exactly; newest first lets a caller take the first row with a
     * usable code as the newest.
     */
    override suspend fun getRecentOtps(since: Long): List<AiReceivedMessageEntity> =
        performSuspending(__db, true, false) { connection ->
            readRows(
                connection,
                "SELECT * FROM ai_received_messages WHERE category = 'otp' AND timestampMillis >= ? ORDER BY timestampMillis DESC",
                since,
            )
        }

    /**
     * The caller's SQL must hold exactly one placeholder per id, bound as 1 to n in list order; an
     * empty list binds nothing.
     */
    override suspend fun getLatestThreadCategories(sql: String, threadIds: List<Long>): List<AiCategoryRow> =
        performSuspending(__db, true, false) { connection ->
            connection.prepare(sql).use { stmt ->
                threadIds.forEachIndexed { index, threadId -> stmt.bindLong(index + 1, threadId) }
                val rows = ArrayList<AiCategoryRow>()
                while (stmt.step()) {
                    // Reads by position: column 0 is the thread, 1 the category and 2 the time,
                    // while AiCategoryRow takes thread, time, category, hence the order 0, 2, 1.
                    rows.add(AiCategoryRow(stmt.getLong(0), stmt.getLong(2), if (stmt.isNull(1)) null else stmt.getText(1)))
                }
                rows
            }
        }

    /** Runs [sql] with one long argument and maps every row to an entity. */
    private fun readRows(connection: SQLiteConnection, sql: String, argument: Long): List<AiReceivedMessageEntity> =
        connection.prepare(sql).use { stmt ->
            stmt.bindLong(1, argument)
            // Indexes are looked up by name once before the loop, so the order of SELECT * columns
            // does not matter; a missing column makes getColumnIndexOrThrow throw.
            val id = getColumnIndexOrThrow(stmt, "id")
            val threadId = getColumnIndexOrThrow(stmt, "threadId")
            val address = getColumnIndexOrThrow(stmt, "address")
            val body = getColumnIndexOrThrow(stmt, "body")
            val timestamp = getColumnIndexOrThrow(stmt, "timestampMillis")
            val sent = getColumnIndexOrThrow(stmt, "sentToBackendAtMillis")
            val category = getColumnIndexOrThrow(stmt, "category")
            val event = getColumnIndexOrThrow(stmt, "event")
            val surface = getColumnIndexOrThrow(stmt, "surface")
            val title = getColumnIndexOrThrow(stmt, "title")
            val statement = getColumnIndexOrThrow(stmt, "statement")
            val importance = getColumnIndexOrThrow(stmt, "importance")
            val actionRequired = getColumnIndexOrThrow(stmt, "actionRequired")
            val entities = getColumnIndexOrThrow(stmt, "entitiesJson")
            val rows = ArrayList<AiReceivedMessageEntity>()
            // Each step moves to the next row; with no match the loop never runs and the list
            // comes back empty.
            while (stmt.step()) {
                rows.add(
                    AiReceivedMessageEntity(
                        id = stmt.getLong(id),
                        threadId = stmt.getLong(threadId),
                        address = stmt.getText(address),
                        body = stmt.getText(body),
                        timestampMillis = stmt.getLong(timestamp),
                        sentToBackendAtMillis = if (stmt.isNull(sent)) null else stmt.getLong(sent),
                        category = if (stmt.isNull(category)) null else stmt.getText(category),
                        event = if (stmt.isNull(event)) null else stmt.getText(event),
                        surface = stmt.getLong(surface) != 0L,
                        title = if (stmt.isNull(title)) null else stmt.getText(title),
                        statement = if (stmt.isNull(statement)) null else stmt.getText(statement),
                        importance = stmt.getDouble(importance),
                        actionRequired = stmt.getLong(actionRequired) != 0L,
                        entitiesJson = if (stmt.isNull(entities)) null else stmt.getText(entities),
                    )
                )
            }
            // The list is the result of use, which closes the statement after this block returns.
            rows
        }
}
