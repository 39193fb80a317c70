/*
 * Marks one incoming MMS row as read and seen, and reports whether this call changed it.
 */
package app.mms2

import android.content.ContentUris
import android.content.ContentValues
import android.provider.Telephony

private suspend fun MmsStore.markMessageReadContinuation(
    messageId: Long,
): MarkReadResult {
    val stateResult = queryMarkReadState(messageId)
        ?: err(MessageNotFound(messageId))
    // Incoming rows are m-notification-ind (130) and m-retrieve-conf (132).
    if (stateResult.messageType != 130 && stateResult.messageType != 132)
        err(storageColumns(messageId, "m_type", "Only incoming MMS rows can be marked read"))
    // A row that is already read and seen returns changed = 0 without any write.
    if (stateResult.read && stateResult.seen) return MarkReadResult(changed = 0, messageId = messageId)

    queryRetrievedPageCheck()

    val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
    val values = ContentValues().apply {
        put(Telephony.Sms.READ, 1)
        put(Telephony.Sms.SEEN, 1)
    }
    // The selection repeats the ID, incoming-type and not-yet-read-or-seen checks. A row that
    // another writer changes between the query and this update then matches nothing and is not
    // written again.
    val updated = contentResolver.update(
        uri,
        values,
        "${Telephony.BaseMmsColumns._ID} = ? AND ${Telephony.BaseMmsColumns.MESSAGE_TYPE} IN (?, ?) " +
            "AND (${Telephony.Sms.READ} != 1 OR ${Telephony.Sms.SEEN} != 1 OR " +
            "${Telephony.Sms.READ} IS NULL OR ${Telephony.Sms.SEEN} IS NULL)",
        arrayOf(
            messageId.toString(),
            "130",
            "132",
        ),
    )
    if (updated == 1) return MarkReadResult(changed = 1, messageId = messageId)
    // When no row was updated, the state is read again. If the row is now read and seen, the call
    // still succeeds with changed = 0, and a missing or unread row is rejected.
    val finalState = queryMarkReadState(messageId)
    if (finalState == null || !finalState.read || !finalState.seen)
        err(MessageOperationRejected("mark MMS message read", messageId))
    return MarkReadResult(changed = 0, messageId = messageId)
}
