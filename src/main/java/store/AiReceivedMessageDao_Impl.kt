package store

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import app.ai.store.AiReceivedMessageDao
import app.ai.store.ThreadCategoryRow

/** The DAO over the database's connections. */
class AiReceivedMessageDao_Impl(private val database: RoomDatabase) : AiReceivedMessageDao {
    override suspend fun getLatestThreadCategories(sql: String, threadIds: List<Long>): List<ThreadCategoryRow> =
        performSuspending(database, true, false) { connection ->
            connection.prepare(sql).use { statement ->
                threadIds.forEachIndexed { index, id -> statement.bindLong(index + 1, id) }
                val rows = ArrayList<ThreadCategoryRow>()
                while (statement.step()) {
                    rows += ThreadCategoryRow(
                        statement.getLong(0),
                        if (statement.isNull(1)) null else statement.getText(1),
                        statement.getLong(2),
                    )
                }
                rows
            }
        }
}
