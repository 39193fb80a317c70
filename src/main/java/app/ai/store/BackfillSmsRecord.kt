/*
 * Holds one message's thread id, address, body and timestamp.
 */
package app.ai.store

data class BackfillSmsRecord(
    val threadId: Long,
    val address: String,
    val body: String,
    val timestampMillis: Long,
)
