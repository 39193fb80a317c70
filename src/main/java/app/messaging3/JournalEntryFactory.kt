/*
 * Builds journal data. statusFromCode maps a message type code and error code to an EventKind.
 * createEntry stamps the current time on a fresh key and returns the write output with its
 * DraftKey, or null when the key is rejected.
 */
package app.messaging3

import app.composer.image.ComposerImageTransactionId
import app.composer.image.ComposerImageWriteOutput
import app.mms2.DraftKey
import app.mms2.DraftKind
import mms.staging.OperationToken
import mms.staging.TokenCodec

internal object JournalEntryFactory {

    // Maps a message type code and its error code to an event kind.
    @JvmStatic
    fun statusFromCode(code: Int, errorCode: Int): EventKind = when (code) {
        1 -> EventKind.RECEIVED
        // Type 2 splits on errorCode: 0 is delivered, 64 is delivery failed, and any other value
        // counts as sent. For example, (2, 5) gives SENT.
        2 -> when (errorCode) {
            0 -> EventKind.DELIVERED
            64 -> EventKind.DELIVERY_FAILED
            else -> EventKind.SENT
        }
        3 -> EventKind.DRAFT
        // Codes 4 and 6 both give SENDING; any code outside 1 to 6 gives UNKNOWN.
        4,
        6 -> EventKind.SENDING
        5 -> EventKind.SEND_FAILED
        else -> EventKind.UNKNOWN
    }

    fun createEntry(): Pair<ComposerImageWriteOutput, DraftKey>? {
        val currentTimeMillis = System.currentTimeMillis()
        val kind = DraftKind.DRAFT
        // The same string names both the draft and the transaction, so the pair always shares one
        // key.
        val key = "jmd-" + TokenCodec.encode(OperationToken.codec)
        val draftKey = DraftKey(key)
        // A key that is not a valid transaction id yields no entry.
        val transactionId = try {
            ComposerImageTransactionId(key)
        } catch (e: IllegalArgumentException) {
            null
        }
        return transactionId?.let {
            Pair(ComposerImageWriteOutput(currentTimeMillis, it), draftKey)
        }
    }
}
