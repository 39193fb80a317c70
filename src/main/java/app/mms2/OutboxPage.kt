package app.mms2

import android.provider.Telephony
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import provider.ProviderAccessDenied
import provider.ProviderFailure
import provider.ProviderQueryFailed
import provider.ProviderResult
import provider.ProviderSuccess

/** Runs a provider read of the MMS store off the main thread; a refusal is ProviderAccessDenied, another error a failure. */
internal suspend fun <T> MmsStore.runProviderQuery(operation: String, block: () -> T): ProviderResult<T> =
    withContext(Dispatchers.IO) {
        try {
            ProviderSuccess(block())
        } catch (e: SecurityException) {
            ProviderFailure(ProviderAccessDenied)
        } catch (e: RuntimeException) {
            ProviderFailure(ProviderQueryFailed(operation, e))
        }
    }

/**
 * One page of this app's MMS in the outbox (transaction ids of its own, "jm-…"), newest first,
 * below [beforeMessageId]. [OutboxPage.nextBeforeMessageId] is set while older rows remain.
 */
internal fun MmsStore.readOutboxPage(beforeMessageId: Long?): OutboxPage {
    val selection = StringBuilder("${Telephony.Mms.MESSAGE_BOX} = ? AND ${Telephony.Mms.TRANSACTION_ID} LIKE ?")
    val args = arrayListOf(Telephony.Mms.MESSAGE_BOX_OUTBOX.toString(), "$APP_TRANSACTION_PREFIX%")
    if (beforeMessageId != null) {
        selection.append(" AND ${Telephony.Mms._ID} < ?")
        args += beforeMessageId.toString()
    }
    val messages = ArrayList<OutboxCandidate>()
    val issues = ArrayList<OutboxRowIssue>()
    var rows = 0
    var lastId: Long? = null
    contentResolver.query(
        Telephony.Mms.CONTENT_URI,
        arrayOf(Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.TRANSACTION_ID, Telephony.Mms.SUBSCRIPTION_ID),
        selection.toString(),
        args.toTypedArray(),
        "${Telephony.Mms._ID} DESC LIMIT ${PAGE_SIZE + 1}",
    )?.use { cursor ->
        while (cursor.moveToNext() && rows < PAGE_SIZE) {
            rows++
            val id = cursor.getLong(0)
            lastId = id
            if (cursor.isNull(1) || cursor.getLong(1) <= 0L || cursor.isNull(3)) {
                issues += OutboxRowIssue(id, "Outbox row has no thread or subscription")
            } else {
                messages += OutboxCandidate(id, cursor.getLong(1), cursor.getString(2), cursor.getInt(3))
            }
        }
        return OutboxPage(messages, issues, if (cursor.count > PAGE_SIZE) lastId else null)
    }
    return OutboxPage(messages, issues, null)
}

/** Outbox rows read per page. */
private const val PAGE_SIZE = 32

/** The transaction ids this app gives its outgoing MMS. */
private const val APP_TRANSACTION_PREFIX = "jm-"

data class OutboxPage(
    val messages: List<OutboxCandidate>,
    val issues: List<OutboxRowIssue>,
    val nextBeforeMessageId: Long?,
)

/** An outgoing MMS of this app still in the provider's outbox. */
data class OutboxCandidate(val messageId: Long, val threadId: Long, val transactionId: String, val subscriptionId: Int)

data class OutboxRowIssue(val messageId: Long?, val detail: String)
