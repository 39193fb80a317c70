package app.ai.store

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ai_received_messages")
data class AiReceivedMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val threadId: Long,
    val address: String,
    val body: String,
    val timestampMillis: Long,

    val sentToBackendAtMillis: Long? = null,

    val category: String? = null,
    val event: String? = null,
    val surface: Boolean = false,
    val title: String? = null,
    val statement: String? = null,
    val importance: Double = 0.0,
    val actionRequired: Boolean = false,
    val entitiesJson: String? = null
) {
    /**
     * Builds a fresh, unclassified row: id 0 so the insert assigns one, and every classification
     * field at its default.
     */
    constructor(threadId: Long, timestampMillis: Long, address: String, body: String) : this(
        0L, threadId, address, body, timestampMillis, null, null, null, false, null, null, 0.0, false, null
    )
}
